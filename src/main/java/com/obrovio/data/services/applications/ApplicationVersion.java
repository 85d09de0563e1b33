/*
 * Represents one version of an application: ids, name, icon, number, publish and online flags,
 * data and action bindings, a layout, a schema version, permission text, delete and send delays, a
 * complementary flag and an alias. The permission is also kept as one PolicyInfo in mPolicyList;
 * the constructors and setPermission rebuild that entry, and deserialize replaces it from the
 * first policy it reads. serialize writes the first policy and then every field as named
 * properties, and deserialize reads them back by the same names in any order. clone gives the copy
 * its own policy list and identifiers.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.PolicyInfo;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;


public class ApplicationVersion extends Serializable implements Cloneable{

    Identifier mIdApplication;
    String mName;
    String mIcon;
    Identifier mIdApplicationVersion;
    int mNumber;
    boolean mPublished;
    boolean mOnline;
    DataBinding mDataBinding;
    ActionBinding mActionBinding;
    AppLayout mLayout;
    SchemaVersion mSchemaVersion;
    /**
     * Permission text, "ReadWrite" by default; it is also held inside the PolicyInfo of
     * mPolicyList, so change it through setPermission to keep both in step.
     */
    String mPermission;
    int mDeleteDelay;
    int mSendDelay;
    boolean mComplementary;
    /**
     * Has one entry after either constructor or setPermission, and at most one after deserialize,
     * which keeps only the first policy it reads.
     */
    ArrayList<PolicyInfo> mPolicyList;

    String mAlias;

    /**
     * Defaults are delays of 1, not complementary, ReadWrite permission and one policy built from
     * Identifier.Long(0) and that permission; ids, bindings, layout, schema, name, icon and alias
     * stay null.
     */
    public ApplicationVersion() {
        mDeleteDelay = 1;
        mSendDelay = 1;
        mComplementary = false;
        mPermission = "ReadWrite";
        mPolicyList = new ArrayList<PolicyInfo>();
        mPolicyList.add(new PolicyInfo(Identifier.Long(0), mPermission));
    }

    public ApplicationVersion(Identifier idApplication, String name, String icon, Identifier idApplicationVersion,
                              int number, boolean published, boolean online, DataBinding dataBinding, ActionBinding actionBinding,
                              AppLayout layout, SchemaVersion schema, String permission, int deleteDelay, int sendDelay,
                              boolean complementary, String alias) {

        mIdApplication = idApplication;
        mName = name;
        mIcon = icon;
        mIdApplicationVersion = idApplicationVersion;
        mNumber = number;
        mPublished = published;
        mOnline = online;
        mDataBinding = dataBinding;
        mActionBinding = actionBinding;
        mLayout = layout;
        mSchemaVersion = schema;
        mPermission = permission;
        mDeleteDelay = deleteDelay;
        mSendDelay = sendDelay;
        mComplementary = complementary;
        mAlias = alias;
        // The policy is built from the permission argument as given, so a null permission is
        // passed into the PolicyInfo as null.
        mPolicyList = new ArrayList<PolicyInfo>();
        mPolicyList.add(new PolicyInfo(Identifier.Long(0), mPermission));
    }

    public Identifier getIdApplication() {
        return mIdApplication;
    }

    /**
     * Sets the application id, the value getIdApplication returns; clone also calls it.
     */
    public void setId(Identifier idApplication) {
        mIdApplication = idApplication;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public Identifier getIdApplicationVersion() {
        return mIdApplicationVersion;
    }

    public void setIdApplicationVersion(Identifier idApplicationVersion) {
        this.mIdApplicationVersion = idApplicationVersion;
    }

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        this.mNumber = number;
    }

    public boolean isPublished() {
        return mPublished;
    }

    /**
     * Setter for the published flag, named like the getter but taking a boolean; isOnline(boolean)
     * below works the same way.
     */
    public void isPublished(boolean published) {
        this.mPublished = published;
    }

    public boolean isOnline() {
        return mOnline;
    }

    public void isOnline(boolean online) {
        this.mOnline = online;
    }

    public DataBinding getDataBinding() {
        return mDataBinding;
    }

    public void setDataBinding(DataBinding dataBinding) {
        this.mDataBinding = dataBinding;
    }

    public ActionBinding getActionBinding() {
        return mActionBinding;
    }

    public void setActionBinding(ActionBinding actionBinding) {
        this.mActionBinding = actionBinding;
    }

    public AppLayout getLayout() {
        return mLayout;
    }

    public void setLayout(AppLayout layout) {
        this.mLayout = layout;
    }


    public SchemaVersion getSchemaVersion() {
        return mSchemaVersion;
    }

    public void setSchemaVersion(SchemaVersion schemaVersion) {
        mSchemaVersion = schemaVersion;
    }

    public String getPermission() {
        return mPermission;
    }

    public void setPermission(String permission) {
        mPermission = permission;
        // Clearing before adding keeps the list at one entry; without the clear each call would
        // add another policy, and serialize writes only the first, so the new permission would
        // never be written.
        mPolicyList.clear();
        mPolicyList.add(new PolicyInfo(Identifier.Long(0), mPermission));
    }


    public int getDeleteDelay() {
        return mDeleteDelay;
    }

    public void setDeleteDelay(int deleteDelay) {
        mDeleteDelay = deleteDelay;
    }

    public int getSendDelay() {
        return mSendDelay;
    }

    public void setSendDelay(int sendDelay) {
        mSendDelay = sendDelay;
    }

    public boolean isComplementary() {
        return mComplementary;
    }

    public void setComplementary(boolean complementary) {
        mComplementary = complementary;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }


    /**
     * Serialize object to parameter 'serializer'
     */
    public void serialize(Serializer serializer, boolean root) {
        // With root true the element is named ApplicationVersion; super.serialize runs before any
        // of this class's properties are added.
        serializer.initData(root ? "ApplicationVersion": "");
        super.serialize(serializer, root);

        // Only the first policy is written, with root true; an empty list leaves just the empty
        // _policyList property.
        serializer.addProperty("_policyList", null);
        if(mPolicyList.size()>0){
            PolicyInfo policyInfo = mPolicyList.get(0);
            policyInfo.serialize(serializer,true);
        }


        serializer.addProperty("Alias", mAlias);
        serializer.addProperty("Complementary", String.valueOf(mComplementary));
        serializer.addProperty("Icon", mIcon);

        serializer.addProperty("IdApplication", null);
        if(mIdApplication!=null)
            mIdApplication.serialize(serializer, false);

        // String.valueOf turns a null name into the text "null", whereas Alias and Icon pass a
        // null value straight to addProperty.
        serializer.addProperty("Name", String.valueOf(mName));

        serializer.addProperty("ActionBinding", null);
        if(mActionBinding!=null)
            mActionBinding.serialize(serializer, false);

        serializer.addProperty("DataBinding", null);
        if(mDataBinding!=null)
            mDataBinding.serialize(serializer, false);


        serializer.addProperty("DeleteDelay", String.valueOf(mDeleteDelay));

        serializer.addProperty("IdApplicationVersion", null);
        if(mIdApplicationVersion!=null)
            mIdApplicationVersion.serialize(serializer, false);

        // The layout is written with root false, so AppLayout passes an empty name to initData and
        // its data follows this Layout property.
        serializer.addProperty("Layout", null);
        if(mLayout!=null)
            mLayout.serialize(serializer, false);


        serializer.addProperty("Number", String.valueOf(mNumber));
        // Booleans go out as the text true or false and are read back with Boolean.parseBoolean.
        serializer.addProperty("Online", String.valueOf(mOnline));
        serializer.addProperty("Published", String.valueOf(mPublished));
        serializer.addProperty("SendDelay", String.valueOf(mSendDelay));

        serializer.addProperty("schemaVersion", null);
        if(mSchemaVersion!=null)
            mSchemaVersion.serialize(serializer, false);

        serializer.endData(root);
    }

    /**
     * Deserialize object from ArrayList<Node>
     */
    public void deserialize(ArrayList<SerializedNode> list) {
        // A null list leaves every field unchanged; unknown node names are skipped and a repeated
        // name overwrites the earlier value.
        if (list != null) {

            for (SerializedNode node : list) {
                if (node.name.equals("IdApplication")) {
                    // Identifiers and nested objects are created only when the node has children;
                    // an empty node leaves the current value, which may be null.
                    if(node.list!=null && node.list.size()>0) {
                        mIdApplication = new Identifier();
                        mIdApplication.deserialize(node.list);
                    }
                }
                else if (node.name.equals("Name")) {
                    mName = node.value;
                }
                else if (node.name.equals("Icon")) {
                    mIcon = node.value;
                }
                else if (node.name.equals("IdApplicationVersion")) {
                    if(node.list!=null && node.list.size()>0) {
                        mIdApplicationVersion = new Identifier();
                        mIdApplicationVersion.deserialize(node.list);
                    }
                }
                else if (node.name.equals("Number")) {
                    // A missing or non-numeric value makes Integer.parseInt throw
                    // NumberFormatException, which leaves the fields read before this node already
                    // set and skips the rest.
                    mNumber = Integer.parseInt(node.value);
                }
                else if (node.name.equals("Published")) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; null,
                    // "1" or "yes" all give false.
                    mPublished = Boolean.parseBoolean(node.value);
                }
                else if (node.name.equals("Online")) {
                    mOnline = Boolean.parseBoolean(node.value);
                }
                else if (node.name.equals("DataBinding")) {
                    if(node.list!=null && node.list.size()>0) {
                        mDataBinding = new DataBinding();
                        mDataBinding.deserialize(node.list);
                    }
                }
                else if (node.name.equals("ActionBinding")) {
                    if(node.list!=null && node.list.size()>0) {
                        mActionBinding = new ActionBinding();
                        mActionBinding.deserialize(node.list);
                    }
                }
                else if (node.name.equals("Layout")) {
                    if(node.list!=null && node.list.size()>0) {
                        mLayout = new AppLayout();
                        mLayout.deserialize(node.list);
                    }
                }
                else if (node.name.equals("schemaVersion")) {
                    if(node.list!=null && node.list.size()>0) {
                        mSchemaVersion = new SchemaVersion();
                        mSchemaVersion.deserialize(node.list);
                    }
                }
                else if(node.name.equals("_policyList")){
                    // The list is cleared even when no policy follows, so an empty _policyList
                    // node leaves no policy and keeps the previous mPermission; a later serialize
                    // then writes no policy.
                    mPolicyList.clear();
                    if(node.list!=null && node.list.size()>0){
                        // Only the first policy is kept
                        for (SerializedNode policy : node.list) {
                            PolicyInfo policyInfo = new PolicyInfo();
                            policyInfo.deserialize(policy.list);

                            mPolicyList.add(policyInfo);
                            // The permission is taken from the kept policy so that getPermission
                            // matches what serialize will write again.
                            mPermission = policyInfo.getPermiss();
                            break;
                        }
                    }
                }
                else if (node.name.equals("DeleteDelay")) {
                    mDeleteDelay = Integer.parseInt(node.value);
                }
                else if (node.name.equals("SendDelay")) {
                    mSendDelay = Integer.parseInt(node.value);
                }
                else if (node.name.equals("Complementary")) {
                    mComplementary = Boolean.parseBoolean(node.value);
                }
                else if (node.name.equals("Alias")) {
                    mAlias = node.value;
                }
            }
        }
    }

    @Override
    public ApplicationVersion clone() {
        // Discarded when super.clone() succeeds, together with the default policy it built.
        ApplicationVersion result = new ApplicationVersion();

        try {
            result = (ApplicationVersion) super.clone();
            // A new list holding the same PolicyInfo entries, so a setPermission on the clone
            // clears and refills only the clone's list.
            result.mPolicyList = new ArrayList<PolicyInfo>(mPolicyList);
            if (mIdApplication != null)
                result.setId(mIdApplication.clone());

            if (mIdApplicationVersion != null)
                result.setIdApplicationVersion(mIdApplicationVersion.clone());

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // If cloning is refused, the same instance is returned, so changes to the result also
            // change this object.
            result = this;
        }
        return result;

    }


}
