/*
 * Writes one ImportMetadata and one preprocessor TransactionBoundary through SerializerImpl into a
 * byte buffer. It then decodes the bytes as a run of length-delimited protostuff messages, each a
 * SerializedImportObjectWrapper. On output the boundary becomes its own record, followed by a
 * record for its import object and one for its deferred relation, so four items come back in that
 * order. The read helper decodes with an explicit-id registry, so the ids it assigns must agree
 * with the ids carried in the written stream.
 */
package com.veldetia.cose.imp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.dyuproject.protostuff.CollectionSchema;
import com.dyuproject.protostuff.MapSchema;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.ExplicitIdStrategy;
import com.dyuproject.protostuff.runtime.RuntimeSchema;
import com.veldetia.cose.imp.model.DeferredRelationship;
import com.veldetia.cose.imp.model.ImportAttributeValue;
import com.veldetia.cose.imp.model.ImportMetadata;
import com.veldetia.cose.imp.model.ImportObject;
import com.veldetia.cose.imp.model.ImportObjectGroup;
import com.veldetia.cose.imp.model.SerializableImportItem;
import com.veldetia.cose.imp.model.SerializedImportObjectWrapper;
import com.veldetia.cose.imp.model.TransactionBoundary;
import com.veldetia.cose.imp.preprocessor.model.DeferredRelation;
import com.veldetia.cose.imp.preprocessor.serialization.SerializerImpl;

public class SerializerImplTest {

    @Test
    public void writesMetadataBoundaryObjectsAndDeferredRelationsInOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SerializerImpl serializer = new SerializerImpl(out);
        // A fixed millisecond timestamp lets the date read back be compared with equals.
        Date created = new Date(1234567890000L);
        serializer.serialize(new ImportMetadata("import1", "test", created, "Shop", "1.0", new HashMap<String, String>()));

        // The preprocessor's TransactionBoundary and ImportObject are what is written, while the
        // model package's classes of the same names are what come back, hence the fully qualified
        // names here.
        com.veldetia.cose.imp.preprocessor.model.TransactionBoundary boundary =
            new com.veldetia.cose.imp.preprocessor.model.TransactionBoundary("tx1");
        // The object count is carried over to the TransactionBoundary that is read back and
        // asserted as 1 below.
        boundary.setObjectCount(1);
        com.veldetia.cose.imp.preprocessor.model.ImportObject object =
            new com.veldetia.cose.imp.preprocessor.model.ImportObject("Customer?name=Ann", 0);
        object.getAttributes().put("name", new ArrayList<ImportAttributeValue>(Arrays.asList(new ImportAttributeValue("Ann", null))));
        // This value carries a MIME type as well as data; the read-back check confirms the MIME
        // type survives the round trip.
        object.getAttributes().put("photo", new ArrayList<ImportAttributeValue>(Arrays.asList(new ImportAttributeValue("AAEC", "image/png"))));
        boundary.getImportItems().add(object);
        DeferredRelation deferred = new DeferredRelation("Customer?name=Ann");
        deferred.getRelations().put("orders", new ArrayList<String>(Arrays.asList("Order?number=7")));
        // Deferred relations are keyed by the UOR of their source object, which here is the same
        // string as the import object's.
        boundary.getDeferredRelations().put(deferred.getUor(), deferred);
        serializer.serialize(boundary);
        // The buffer is read only after close(), so the bytes decoded are the finished stream.
        serializer.close();

        List<SerializableImportItem> items = read(out.toByteArray());
        // Indices 0 to 3 hold the metadata, the boundary, the one object and the one deferred
        // relation.
        assertEquals(4, items.size());
        ImportMetadata metadata = (ImportMetadata) items.get(0);
        assertEquals("import1", metadata.getName());
        assertEquals(created, metadata.getCreatedDate());
        assertEquals("1.0", metadata.getModelVersion());
        TransactionBoundary readBoundary = (TransactionBoundary) items.get(1);
        assertEquals("tx1", readBoundary.getName());
        assertEquals(1, readBoundary.getObjectCount());
        ImportObject readObject = (ImportObject) items.get(2);
        assertEquals("Customer?name=Ann", readObject.getUor());
        assertEquals("Ann", readObject.getAttributes().get("name").get(0).getValue());
        assertEquals("image/png", readObject.getAttributes().get("photo").get(0).getMimeType());
        DeferredRelationship relationship = (DeferredRelationship) items.get(3);
        assertEquals(Arrays.asList("Order?number=7"), relationship.getRelations().get("orders"));
    }

    /**
     * Decodes every delimited message in data and unwraps its item, keeping stream order.
     */
    private static List<SerializableImportItem> read(byte[] data) throws Exception {
        // ExplicitIdStrategy needs each polymorphic class, collection kind and map kind registered
        // under a numeric id. Here ids 1 to 7 are the POJOs, 8 is ArrayList and 9 is HashMap. If
        // these ids did not match the ids in the stream, the decoded types would differ or
        // decoding would fail.
        ExplicitIdStrategy.Registry registry = new ExplicitIdStrategy.Registry();
        registry.registerPojo(SerializedImportObjectWrapper.class, 1);
        registry.registerPojo(ImportMetadata.class, 2);
        registry.registerPojo(ImportObject.class, 3);
        registry.registerPojo(ImportAttributeValue.class, 4);
        registry.registerPojo(ImportObjectGroup.class, 5);
        registry.registerPojo(TransactionBoundary.class, 6);
        registry.registerPojo(DeferredRelationship.class, 7);
        registry.registerCollection(CollectionSchema.MessageFactories.ArrayList, 8);
        registry.registerMap(MapSchema.MessageFactories.HashMap, 9);
        Schema<SerializedImportObjectWrapper> schema = RuntimeSchema.getSchema(SerializedImportObjectWrapper.class, registry.strategy);
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        List<SerializableImportItem> items = new ArrayList<SerializableImportItem>();
        // For a ByteArrayInputStream, available() is the number of unread bytes, so the loop stops
        // right after the last message. An empty array gives an empty list.
        while (in.available() > 0) {
            // A fresh wrapper is made on each pass because mergeDelimitedFrom merges into the
            // instance it is given.
            SerializedImportObjectWrapper wrapper = new SerializedImportObjectWrapper();
            ProtostuffIOUtil.mergeDelimitedFrom(in, wrapper, schema);
            items.add(wrapper.getSerializableImportItem());
        }
        return items;
    }
}
