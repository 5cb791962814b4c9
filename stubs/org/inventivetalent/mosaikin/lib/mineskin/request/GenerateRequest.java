/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin.request;

import java.io.File;

import org.inventivetalent.mosaikin.lib.mineskin.data.Visibility;

/** An upload of a skin PNG. */
public final class GenerateRequest {
    private final File file;
    private String name;
    private Visibility visibility;

    private GenerateRequest(File file) {
        this.file = file;
    }

    public static GenerateRequest upload(File file) { return new GenerateRequest(file); }

    /**
     * Name and visibility are stored but never read in this stub, unlike MineSkin, which sends
     * them with the upload.
     */
    public GenerateRequest name(String name) { this.name = name; return this; }
    public GenerateRequest visibility(Visibility visibility) { this.visibility = visibility; return this; }
    public File file() { return file; }
}
