/*
 * Stand-in for a stored process in the metadata server: its name, its folder, the Java program
 * the web application installs for it and the data sources that program reads. Its path is
 * SBIP://METASERVER<folder>/<name>(StoredProcess).
 */
package com.ralnoro.services.storedprocess.metadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.ralnoro.services.information.metadata.MetadataObject;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.storedprocess.StoredProcess2;
import com.ralnoro.services.storedprocess.StoredProcessProgram;

public class StoredProcessMetadata extends MetadataObject implements StoredProcessInterface {

    public static final String PUBLIC_TYPE = "StoredProcess";

    private final StoredProcessProgram program;

    private final List<String> dataSourceNames;

    /**
     * @param folder the metadata folder, e.g. "/Products/Case Management/Stored Processes"
     * @param name the name of the stored process
     * @param program its program
     * @param dataSourceNames the data sources the program reads
     */
    public StoredProcessMetadata(String folder, String name, StoredProcessProgram program, String... dataSourceNames) {
        super(PUBLIC_TYPE, name, new PathUrl("SBIP://METASERVER" + folder + "/" + name + "(" + PUBLIC_TYPE + ")"));
        this.program = program;
        this.dataSourceNames = Collections.unmodifiableList(Arrays.asList(dataSourceNames));
    }

    @Override
    public Object newServiceObject() {
        return new StoredProcess2(getName(), program, dataSourceNames);
    }
}
