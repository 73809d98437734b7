package com.ibm.build.suppliers;

import com.ibm.cic.common.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * One shared mapping for the whole process; every SupplierInfo constructor replaces it, so the
 * last one built applies to all.
 */
public enum PathReplacementMapper {

    INSTANCE;

    private Map<String, String> map;

    private PathReplacementMapper() {
        // Starts empty, so getLocalPath returns null until mappings are loaded.
        this.setMapperFromProperties(null);
    }

    /**
     * Set the mappings from a Properties
     * 
     * @param props
     *            properties
     */
    public void setMapperFromProperties(Properties props) {
        // TreeMap iterates keys in sorted order, so when several prefixes match, the first sorted
        // key whose path exists wins.
        Map<String, String> temp = new TreeMap<String, String>();

        if (props != null) {
            for (Object o : props.keySet()) {
                temp.put(o.toString(), props.getProperty(o.toString()));
            }
        }
        // Replaced as a whole rather than edited in place.
        this.map = Collections.unmodifiableMap(temp);
    }

    /**
     * Set the mappings from a Properties File
     * 
     * @param file
     *            file containing properties written to file
     * @throws IOException 
     */
    public void setMapperFromFile(File file) throws IOException {
        Properties props = new Properties();
        // A null file clears all mappings instead of keeping the previous ones.
        if (file != null) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                props.load(in);
            }
            finally {
                FileUtil.close(in); // does nothing in null
            }
        }
        this.setMapperFromProperties(props);
    }

    /**
     * Replaces declared paths on url, returns resulting File if it exists locally
     * 
     * @param url
     *            location to convert
     * @return replaced file, null if replaced file does not exist
     */
    public File getLocalPath(String url) {
        Set<String> keySet = this.map.keySet();
        for (String key : keySet) {
            if (url.indexOf(key) == 0) {
                // E.g. key "remote/repos" with value "/mnt/repos" turns "remote/repos/a" into
                // "/mnt/repos/a"; every occurrence of the key is replaced.
                String filePath = url.replace(key, this.map.get(key));
                File file = new File(filePath);
                if (file.exists()) {
                    return file;
                }
            }
        }
        return null;
    }
}
