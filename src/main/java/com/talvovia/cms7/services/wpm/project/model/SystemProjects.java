/*
 * Keeps one shared Project whose id is "master" and tells whether a given project is that one by
 * comparing ids.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.talvovia.cms7.services.wpm.project.Project;

public class SystemProjects {
    private static final Project MASTER = new Project();
    static {
        MASTER.setId("master");
    }

    private SystemProjects() {}

    public static Project getMaster() {
        return MASTER;
    }

    /**
     * Only the id is compared; a project whose id is null gives false, and a null project throws
     * NullPointerException.
     */
    public static boolean isMaster(final Project project) {
        return MASTER.getId().equals(project.getId());
    }
}
