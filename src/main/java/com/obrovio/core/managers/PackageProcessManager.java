/*
 * Unpacks a package zip into a directory and parses its metadata.json into a Package. It then
 * answers queries about platform, language, client, application and layout resources and about
 * entities from that parsed object. process() must run first: every getter checks the stored
 * directory or Package and throws PackageNotProcessedException when it is missing. Entity data is
 * read from the unpacked files on each call, either as one JSON file or as one file per page
 * inside the entity's directory.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.data.pkg.PkgApplication;
import com.obrovio.core.data.pkg.PkgEntity;
import com.obrovio.core.data.pkg.PkgEntityResponse;
import com.obrovio.core.data.pkg.PkgLanguageResource;
import com.obrovio.core.data.pkg.PkgLayout;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;
import java.io.IOException;

public class PackageProcessManager {

    Context mContext;
    /**
     * Set by process() before unpacking; if the unpacking throws, mDir stays set while mPackage
     * stays null.
     */
    File mDir;

    /**
     * Parsed metadata; null until process() completes, which is what the getters test.
     */
    com.obrovio.core.data.pkg.Package mPackage;

    private static String METADATA_FILE_NAME = "metadata.json";

    /**
     * Non-static inner class, so it can only be created from an instance, as every throw here is.
     */
    public class PackageNotProcessedException extends Exception {
        public PackageNotProcessedException() {
            super("Package is not processed, call process() first");
        }
    }

    PackageProcessManager(Context context) {
        mContext = context;
    }

    /**
     * Always builds a new instance, so no state is shared between callers.
     */
    public static PackageProcessManager getInstance(Context context) {
        PackageProcessManager pckgProcessManager = new PackageProcessManager(context);
        return pckgProcessManager;
    }

    /**
     * Unpacks packageZip into targetDir with FilesManager.decompress, then loads metadata.json
     * from that directory. Calling it again replaces both the directory and the Package.
     */
    public void process(File targetDir, File packageZip)
            throws IOException, PackageNotProcessedException {
        if (targetDir == null) {
            throw new NullPointerException("Directory cannot be null");
        }

        mDir = targetDir;
        FilesManager.decompress(mDir, packageZip);

        mPackage = loadPackage();
    }


    public PkgResource getPlatformResources() throws PackageNotProcessedException {
        if (mPackage == null) {
            throw new PackageNotProcessedException();
        }

        return mPackage.getPlatformResources();
    }

    public PkgLanguageResource getLanguageResources() throws PackageNotProcessedException {
        if (mPackage == null) {
            throw new PackageNotProcessedException();
        }

        return mPackage.getLanguageResources();
    }

    public PkgResource getClientResources() throws PackageNotProcessedException {
        if (mPackage == null) {
            throw new PackageNotProcessedException();
        }

        return mPackage.getClientResources();
    }

    /**
     * Compares applicationId with getVersionId() and returns the first match's resources, or null
     * when none match.
     */
    public PkgResource getApplicationResources(long applicationId)
            throws PackageNotProcessedException {
        if (mPackage == null) {
            throw new PackageNotProcessedException();
        }

        for (PkgApplication pkgApp : mPackage.getApplications()) {
            if (pkgApp.getVersionId() == applicationId) {
                return pkgApp.getResources();
            }
        }

        return null;
    }

    /**
     * Returns the resources of the first layout whose id matches, or null.
     */
    public PkgResource getLayoutResources(long layoutId)
            throws PackageNotProcessedException {
        if (mPackage == null) {
            throw new PackageNotProcessedException();
        }

        for (PkgLayout pkgLayout : mPackage.getLayouts()) {
            if (pkgLayout.getId() == layoutId) {
                return pkgLayout.getResources();
            }
        }

        return null;
    }

    public PkgEntity[] getEntities() throws PackageNotProcessedException {
        if (mPackage == null) {
            throw new PackageNotProcessedException();
        }

        return mPackage.getEntities();
    }

    public PkgEntityResponse getEntityData(long entityId)
            throws PackageNotProcessedException, IOException {
        return loadEntityData(entityId);
    }

    public PkgEntityResponse getEntityData(long entityId, int page)
            throws PackageNotProcessedException, IOException {
        return loadEntityData(entityId, page);
    }

    /**
     * Counts every entry in the entity's directory as a page, returning 0 when the entity is
     * unknown or its directory is absent. Backslashes in the stored path become slashes, so "a\\b"
     * resolves to mDir/a/b.
     */
    public int getPagesCount(long entityId) throws PackageNotProcessedException {
        if (mDir == null)
            throw new PackageNotProcessedException();

        PkgEntity[] entities = getEntities();
        if (entities != null && entities.length > 0) {
            for (PkgEntity entity : entities) {
                if (entity.getId() == entityId) {
                    File entityDir = new File(mDir, entity.getPath().replace("\\", "/"));

                    if (entityDir.isDirectory())
                        return entityDir.listFiles().length;
                    else
                        return 0;
                }
            }
        }

        return 0;
    }



    private com.obrovio.core.data.pkg.Package loadPackage() throws IOException, PackageNotProcessedException {
        if (mDir == null) {
            throw new PackageNotProcessedException();
        }

        String metadataJson = FilesUtil.readTextFile(
                new File(mDir, METADATA_FILE_NAME).getAbsolutePath());

        return JsonHelper.fromJson(metadataJson, com.obrovio.core.data.pkg.Package.class);
    }

    /**
     * Reads the entity's single JSON file. The first entity with this id and a non-empty path
     * decides the result: null if its file is missing, even when a later entity shares the id.
     */
    private PkgEntityResponse loadEntityData(long entityId)
            throws PackageNotProcessedException, IOException {
        if (mDir == null)
            throw new PackageNotProcessedException();

        PkgEntity[] entities = getEntities();
        if (entities != null && entities.length > 0) {
            for (PkgEntity entity : entities) {
                if (entity.getId() == entityId && !TextUtils.isEmpty(entity.getPath())) {
                    File entityFile = new File(mDir, entity.getPath().replace("\\", "/"));
                    if (entityFile.exists()) {
                        String entityJson = FilesUtil.readTextFile(entityFile);

                        return JsonHelper.fromJson(entityJson, PkgEntityResponse.class);
                    } else {
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Page files sit inside the entity path and are named by page number. For path "data\\orders"
     * and page 3, the file is mDir/data/orders/3. Returns null for an unknown entity or a missing
     * page.
     */
    private PkgEntityResponse loadEntityData(long entityId, int page)
            throws PackageNotProcessedException, IOException {
        if (mDir == null)
            throw new PackageNotProcessedException();

        PkgEntity[] entities = getEntities();
        if (entities != null && entities.length > 0) {
            for (PkgEntity entity : entities) {
                if (entity.getId() == entityId && entity.getPath() != null) {
                    File pagedEntityFile = new File(mDir,
                            entity.getPath().replace("\\", "/") + "/" + String.valueOf(page));
                    if (pagedEntityFile.exists()) {
                        String pagedEntityJson = FilesUtil.readTextFile(pagedEntityFile);

                        return JsonHelper.fromJson(pagedEntityJson, PkgEntityResponse.class);
                    } else {
                        return null;
                    }
                }
            }
        }

        return null;
    }
}
