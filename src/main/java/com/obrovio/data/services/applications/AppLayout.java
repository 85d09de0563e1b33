/*
 * Holds one layout record (identifier, language, version, a date-time string, platform list, width
 * and height resolution and a layout definition) and converts it to and from the Serializer tree.
 * serialize writes each value as a named property, with nested objects written right after their
 * empty-valued property. deserialize matches incoming nodes by those same names in any order, so
 * the name strings in the two methods must stay in step. clone gives the copy its own identifier,
 * language and version objects.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class AppLayout  extends Serializable implements Cloneable{

    Identifier mId;
    Language mLanguage;
    AMPlusVersion mAMPlusVersion;
    /**
     * Date-time kept as the raw text of the FechaHora property; no parsing or format check is done
     * on it.
     */
    String mFechaHora;
    ArrayList<Platform> mPlatforms;
    /**
     * Width and height stay 0 unless set, or read from a node whose value is non-null.
     */
    int mWidthRes = 0;
    int mHeightRes = 0;
    LayoutDefinition mLayoutDefinition;


    public AppLayout() {
    }

    public AppLayout(Identifier id, Language language, AMPlusVersion aMPlusVersion, String dateTime, ArrayList<Platform> platforms, int widthRes, int heightRes, LayoutDefinition layoutDefinition) {
        mId = id;
        mLanguage = language;
        mAMPlusVersion = aMPlusVersion;
        mFechaHora = dateTime;
        mPlatforms = platforms;
        mWidthRes = widthRes;
        mHeightRes = heightRes;
        mLayoutDefinition = layoutDefinition;

    }

    public Identifier getId() {
        return mId;
    }

    public void setId(Identifier id) {
        mId = id;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    public AMPlusVersion getAMPlusVersion() {
        return mAMPlusVersion;
    }

    public void setAMPlusVersion(AMPlusVersion aMPlusVersion) {
        mAMPlusVersion = aMPlusVersion;
    }

    public String getFechaHora() {
        return mFechaHora;
    }

    public void setFechaHora(String dateTime) {
        mFechaHora = dateTime;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this layout.
     */
    public ArrayList<Platform> getPlatforms() {
        return mPlatforms;
    }

    public void setPlatforms(ArrayList<Platform> platforms) {
        mPlatforms = platforms;
    }

    public int getWidthRes() {
        return mWidthRes;
    }

    public void setWidthRes(int widthRes) {
        mWidthRes = widthRes;
    }

    public int getHeightRes() {
        return mHeightRes;
    }

    public void setHeightRes(int heightRes) {
        mHeightRes = heightRes;
    }

    public LayoutDefinition getLayouDefinition() {
        return mLayoutDefinition;
    }

    public void setLayoutDefinition(LayoutDefinition layoutDefinition) {
        mLayoutDefinition = layoutDefinition;
    }

    /**
     * Serialize object to parameter 'serializer'
     */
    public void serialize(Serializer serializer, boolean root) {
        // With root true the element is named AppLayout; as a nested child, such as the Layout of
        // ApplicationVersion, an empty name is passed to initData.
        serializer.initData(root ? "AppLayout": "");
        super.serialize(serializer, root);

        // Each nested object gets a property with a null value, then the child writes itself with
        // root false; a null child leaves only the empty property, which deserialize still turns
        // into a new object.
        serializer.addProperty("Id", null);
        if(mId!=null)
            mId.serialize(serializer, false);

        serializer.addProperty("language", null);
        if(mLanguage!=null)
            mLanguage.serialize(serializer, false);

        serializer.addProperty("AMPlusVersion", null);
        if(mAMPlusVersion!=null)
            mAMPlusVersion.serialize(serializer, false);

        serializer.addProperty("FechaHora", mFechaHora);

        // Platforms are written with root true, unlike the other nested values, and a null list
        // writes only the empty property.
        serializer.addProperty("Platforms", null);
        if(mPlatforms!=null)
        for (Platform platform : mPlatforms) {
            platform.serialize(serializer, true);
        }

        // Numbers go out as decimal text, for example 1080 becomes "1080", and deserialize reads
        // them back with Integer.parseInt.
        serializer.addProperty("WidthRes", String.valueOf(mWidthRes));
        serializer.addProperty("HeightRes", String.valueOf(mHeightRes));

        serializer.addProperty("LayoutDefinition", null);
        if(mLayoutDefinition!=null)
            mLayoutDefinition.serialize(serializer, false);

        serializer.endData(root);

    }

    /**
     * Deserialize object from ArrayList<Node>
     */
    public void deserialize(ArrayList<SerializedNode> list) {
        // A null list leaves every field as it was; nodes with unknown names are skipped, and a
        // repeated name overwrites the earlier value.
        if(list!=null){
            for (SerializedNode node : list) {

                if (node.name.equals("Id")) {
                    // The field is set to a new object whenever the node appears, even when the
                    // node has no children.
                    mId = new Identifier();
                    mId.deserialize(node.list);
                }
                else if (node.name.equals("language")) {
                    mLanguage = new Language();
                    mLanguage.deserialize(node.list);
                }
                else if (node.name.equals("AMPlusVersion")) {
                    mAMPlusVersion = new AMPlusVersion();
                    mAMPlusVersion.deserialize(node.list);
                }
                else if (node.name.equals("FechaHora")) {
                    mFechaHora = node.value;
                }
                else if (node.name.equals("Platforms")) {
                    // The old list is replaced, never appended to; an absent or empty child list
                    // yields an empty list, not null, and each child's own children become one
                    // Platform whatever the child is named.
                    mPlatforms = new ArrayList<Platform>();
                    if(node.list!=null && node.list.size()>0){
                        for (SerializedNode nodeNext : node.list) {
                            Platform platform = new Platform();
                            platform.deserialize(nodeNext.list);
                            mPlatforms.add(platform);
                        }
                    }
                }
                else if (node.name.equals("WidthRes")) {
                    // A null value keeps the current width; non-numeric text makes
                    // Integer.parseInt throw NumberFormatException.
                    if(node.value!=null)
                        mWidthRes = Integer.parseInt(node.value);
                }
                else if (node.name.equals("HeightRes")) {
                    if(node.value!=null)
                        mHeightRes = Integer.parseInt(node.value);
                }
                else if (node.name.equals("LayoutDefinition")) {
                    mLayoutDefinition = new LayoutDefinition();
                    mLayoutDefinition.deserialize(node.list);
                }
            }
        }
    }

    @Override
    public AppLayout clone() {
        // This instance is discarded as soon as super.clone() succeeds.
        AppLayout result = new AppLayout();

        try {
            // Only id, language and version are replaced with their own clones below; every other
            // field keeps whatever super.clone() copied.
            result = (AppLayout) super.clone();
            if (mId != null)
                result.setId(mId.clone());

            if (mLanguage != null)
                result.setLanguage(mLanguage.clone());

            if (mAMPlusVersion != null)
                result.setAMPlusVersion(mAMPlusVersion.clone());

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // If cloning is refused, this same instance is returned rather than a copy, so changes
            // to the result also change this layout.
            result = this;
        }

        return result;
    }

}
