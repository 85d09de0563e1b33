/*
 * Groups a principal work entity, a list of master entity versions and a list of relation schemas,
 * and writes or reads them as one serialized node. serialize emits three properties in a fixed
 * order, Principal, Masters, Relations, each followed by its content. deserialize matches the same
 * three names after passing each node name through clearProperty. The nested objects read and
 * write their own content through their serialize and deserialize methods.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class DefinitionSchema extends Serializable {
    ArrayList<EntityVersion> mMasters;
    ArrayList<RelationSchema> mRelations;
    EntityWork mPrincipal;

    public DefinitionSchema(){
        mMasters = new ArrayList<>();
        mRelations = new ArrayList<>();
    }

    /**
     * Stores the given references as they are, so the lists can be null here; serialize checks for
     * that before iterating.
     */
    public DefinitionSchema(EntityWork principal, ArrayList<EntityVersion> masters, ArrayList<RelationSchema> relations){
        mPrincipal = principal;
        mMasters = masters;
        mRelations = relations;
    }

    public EntityWork getPrincipal() {
        return mPrincipal;
    }

    public void setPrincipal(EntityWork principal) {
        mPrincipal = principal;
    }

    public ArrayList<EntityVersion> getMasters() {
        return mMasters;
    }

    public void setMasters(ArrayList<EntityVersion> masters) {
        mMasters = masters;
    }

    public ArrayList<RelationSchema> getRelations() {
        return mRelations;
    }

    public void setRelations(ArrayList<RelationSchema> relations) {
        mRelations = relations;
    }

    @Override
    public void serialize(Serializer serializer, boolean serializeFather) {
        serializer.initData(serializeFather ? "DefinitionSchema" : "");
        super.serialize(serializer, serializeFather);

        // The Principal property is written even when mPrincipal is null, and only its content is
        // skipped. Principal is serialized with serializeFather false, while the list items below
        // pass true.
        serializer.addProperty(getProperty("Principal"),null);
        if (mPrincipal != null) mPrincipal.serialize(serializer, false);

        serializer.addProperty(getProperty("Masters"),null);
        if (mMasters != null) {
            for (EntityVersion master: mMasters) {
                master.serialize(serializer,true);
            }
        }

        serializer.addProperty(getProperty("Relations"),null);
        if (mRelations != null) {
            for (RelationSchema rel: mRelations) {
                rel.serialize(serializer, true);
            }
        }
        serializer.endData(serializeFather);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> data) {
        if (data != null){
            for (Serializer.SerializedNode n: data){
                String key = clearProperty(n.name);
                if (key.equals("Principal")){
                    // A Principal node always yields a new EntityWork, even when its child list is
                    // null; what happens then is up to EntityWork.deserialize.
                    mPrincipal = new EntityWork();
                    mPrincipal.deserialize(n.list);
                }
                else if (key.equals("Masters")){
                    // Each Masters or Relations node replaces the whole list, so with duplicate
                    // nodes the last one wins, and a node with no children gives an empty list
                    // rather than null.
                    mMasters = new ArrayList<>();
                    if (n.list != null && n.list.size() > 0){
                        for(Serializer.SerializedNode entityVersion: n.list){
                            EntityVersion e = new EntityVersion();
                            e.deserialize(entityVersion.list);
                            mMasters.add(e);
                        }
                    }
                }
                else if (key.equals("Relations")){
                    mRelations = new ArrayList<>();
                    if (n.list != null && n.list.size() > 0){
                        for(Serializer.SerializedNode relationSchema: n.list){
                            RelationSchema r = new RelationSchema();
                            r.deserialize(relationSchema.list);
                            mRelations.add(r);
                        }
                    }
                }
            }
        }
    }
}
