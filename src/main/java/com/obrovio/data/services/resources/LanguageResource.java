/*
 * Holds one language's identifier together with three Resource entries and converts them to and
 * from the tree form used by Serializer. serialize writes each child as a property with a null
 * value, followed by the child's own nested output. deserialize rebuilds each child from the node
 * list stored under the same property name. The names written and the names read are the same
 * four, so a round trip can restore every field.
 */
package com.obrovio.data.services.resources;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class LanguageResource extends Serializable {

    Identifier mIdLanguage;
    Resource mLanguageFile;
    Resource mAppListFile;
    Resource mLoginFile;

    public LanguageResource() {
    }

    public LanguageResource(Identifier idLanguage, Resource languageFile, Resource appListFile, Resource loginFile) {
        mIdLanguage = idLanguage;
        mLanguageFile = languageFile;
        mAppListFile = appListFile;
        mLoginFile = loginFile;
    }

    public Identifier getIdLanguage() {
        return mIdLanguage;
    }

    public void setIdLanguage(Identifier idLanguage) {
        mIdLanguage = idLanguage;
    }

    public Resource getLanguageFile() {
        return mLanguageFile;
    }

    public void setLanguageFile(Resource languageFile) {
        mLanguageFile = languageFile;
    }

    public Resource getAppListFile() {
        return mAppListFile;
    }

    public void setAppListFile(Resource appListFile) {
        mAppListFile = appListFile;
    }

    public Resource getLoginFile() {
        return mLoginFile;
    }

    public void setLoginFile(Resource loginFile) {
        mLoginFile = loginFile;
    }

    @Override
    public void serialize(Serializer serializer, boolean root) {
        // The root flag picks the ResourceIdioma tag, and nested calls pass an empty tag name; the
        // same flag goes to endData at the end, so the open and close calls agree.
        serializer.initData(root ? "ResourceIdioma" : "");

        // Base-class data is written after initData and before this class's own properties, so it
        // comes first inside the element.
        super.serialize(serializer, root);

        // The property carries no value itself; the child then serializes with root false so its
        // fields follow this name. When the child is null, the property is still written but
        // nothing follows it.
        serializer.addProperty("IdIdioma", null);
        if (mIdLanguage != null)
            mIdLanguage.serialize(serializer, false);

        serializer.addProperty("ficheroIdioma", null);
        if (mLanguageFile != null)
            mLanguageFile.serialize(serializer, false);

        serializer.addProperty("listaApp", null);
        if (mAppListFile != null)
            mAppListFile.serialize(serializer, false);

        serializer.addProperty("login", null);
        if (mLoginFile != null)
            mLoginFile.serialize(serializer, false);

        serializer.endData(root);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> SerializedInfoList) {
        // A null list leaves every field as it was. Unknown names are skipped, and a repeated name
        // replaces the earlier child with a freshly built one, so the last node wins.
        if (SerializedInfoList != null) {
            for (Serializer.SerializedNode SerializedInfo : SerializedInfoList) {
                if (SerializedInfo.name.equals("ficheroIdioma")) {
                    mLanguageFile = new Resource();
                    mLanguageFile.deserialize(SerializedInfo.list);
                } else if (SerializedInfo.name.equals("IdIdioma")) {
                    mIdLanguage = new Identifier();
                    mIdLanguage.deserialize(SerializedInfo.list);
                } else if (SerializedInfo.name.equals("listaApp")) {
                    mAppListFile = new Resource();
                    mAppListFile.deserialize(SerializedInfo.list);
                } else if (SerializedInfo.name.equals("login")) {
                    mLoginFile = new Resource();
                    mLoginFile.deserialize(SerializedInfo.list);
                }
            }
        }
    }
}
