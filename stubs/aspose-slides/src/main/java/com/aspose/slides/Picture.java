// Stand-in for Aspose.Slides (not served): the members the presentation's PPTExporter calls; the
// slides are written with Apache POI.
package com.aspose.slides;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.sl.usermodel.PictureData.PictureType;

/**
 * A PNG or JPEG picture read from a file.
 */
public class Picture {

    final byte[] data;

    final PictureType type;

    public Picture(Presentation presentation, String path) throws IOException {
        data = Files.readAllBytes(Paths.get(path));
        FileMagic magic = FileMagic.valueOf(data);
        if (magic == FileMagic.PNG)
            type = PictureType.PNG;
        else if (magic == FileMagic.JPEG)
            type = PictureType.JPEG;
        else
            throw new IOException("Not a PNG or JPEG picture: " + path); //$NON-NLS-1$
    }

}
