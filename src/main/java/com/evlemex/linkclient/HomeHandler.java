/*
 * Computes the client's home path as base/linkclient, with an optional subfolder beneath it, and
 * can create that directory. The base comes from setBase or, if still unset when init runs, from
 * the user.home system property. isValid reports whether a base was found. With base /home/u and
 * subfolder tcop, getHome gives /home/u/.linkclient/tcop.
 */
package com.evlemex.linkclient;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves and creates the client's home directory.
 */
public class HomeHandler {
    private static final Logger logger = LoggerFactory.getLogger(HomeHandler.class);
    public static final String LINKCLIENT = ".linkclient";

    Path base;
    private String subFolder;
    /**
     * Replaced by the one-argument constructor, which allows nesting a second home under an
     * existing one.
     */
    private String linkclient = LINKCLIENT;

    public HomeHandler() {
    }

    public HomeHandler(String linkclient) {
        this.linkclient = linkclient;
    }

    public void setBase(Path base) {
        this.base = base;
    }

    public void setSubFolder(String subFolder) {
        this.subFolder = subFolder;
    }

    /**
     * Based on the user.home property, unless a base is already set.
     */
    public void init() {
        if (base == null) {
            String userHome = System.getProperty("user.home", null);
            if (userHome != null) {
                base = Path.of(userHome);
            }
        }
    }

    public boolean isValid() {
        return base != null;
    }

    public Path getBase() {
        return base;
    }

    /**
     * Return the home path
     * Always assumes isValid is true, otherwise will throw a NPE.
     */
    public Path getHome() {
        Path home = base.resolve(linkclient);
        if (subFolder != null) {
            home = home.resolve(subFolder);
        }
        return home;
    }

    public boolean ensureThatHomeExist() {
        File file = getHome().toFile();
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            // mkdirs can return false when the directory appears concurrently, so failure is only
            // reported if it still does not exist.
            if (!mkdirs && !file.exists()) {
                logger.error("Failed to create {} path", file.getAbsolutePath());
                return false;
            }
        }

        return file.exists();
    }
}
