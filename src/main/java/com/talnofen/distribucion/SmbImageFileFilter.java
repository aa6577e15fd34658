/*
 * Filters an SMB listing down to images: a file passes when its lower-cased name ends with jpg,
 * jpeg, png or gif.
 */
package com.talnofen.distribucion;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

class SmbImageFileFilter implements SmbFileFilter {
    
    private final String[] okFileExtensions = {"jpg", "jpeg","png","gif"};

    public boolean accept(SmbFile file) {
        for (String extension : okFileExtensions) {
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
