/*
 * Holds the settings read from the launcher's JSON: the project's name and web address, the list
 * of updates each with a type and URL, and a changeable Java folder. The project and updates
 * folders are derived from the work folder and project name, so project must be set before either
 * getter is called.
 */
package com.github.garlatra.launcher.configuration;

import com.github.garlatra.launcher.util.Util;

import java.io.File;
import java.util.List;

public class JsonConfiguration {

    public Project project;
    public List<Update> updates;

    /**
     * Default stays "java" unless the JSON or a setter replaces it; UtilTest shows that "java" and
     * null both mean the plain java command.
     */
    String javaFolder = "java";

    public File getProjectFolder() {
        return new File(Util.getWorkFolder(), project.name);
    }

    public File getUpdatesFolder() {
        return new File(getProjectFolder(), "updates");
    }

    public String getJavaFolder() {
        return javaFolder;
    }

    public void setJavaFolder(final String javaFolder) {
        this.javaFolder = javaFolder;
    }

    public static class Project {

        public String name, web;

    }

    public static class Update {

        public Type type;
        public String url;

        public enum Type {
            STARTER, JAVA, CLIENT, LAUNCHER
        }

    }

}
