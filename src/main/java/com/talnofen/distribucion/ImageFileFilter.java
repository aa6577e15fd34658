/*
 * Accepts a file only when its name, lower-cased, ends with one of the listed image extensions, so
 * upper-case names such as PHOTO.JPG also pass.
 */
package com.talnofen.distribucion;

import java.io.File;
import java.io.FileFilter;

class ImageFileFilter implements FileFilter {
    
    /**
     * Lower-case extensions. Names are lower-cased before the comparison.
     */
    private final String[] okFileExtensions = {"jpg", "jpeg","png","gif"};

    public boolean accept(File file) {
        for (String extension : okFileExtensions) {
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
