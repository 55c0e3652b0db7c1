package at.maui.license;

import org.gradle.api.Project;

public class Utils {

    public static boolean hasAndroidPlugin(Project project) {
        // The application plugin goes by 'android' or 'com.android.application', the library
        // plugin by 'android-library' or 'com.android.library'.
        return project.getPlugins().hasPlugin("android") || project.getPlugins().hasPlugin("com.android.application")
                || project.getPlugins().hasPlugin("android-library") || project.getPlugins().hasPlugin("com.android.library");
    }
}
