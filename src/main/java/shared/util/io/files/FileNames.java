package shared.util.io.files;

import java.io.File;

public class FileNames {

    /**
     * The part of the file name after its last dot, without the dot; "" when the name has none.
     */
    public static String getExtension(String path) {
        String name = path.substring(path.lastIndexOf(File.separatorChar) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
