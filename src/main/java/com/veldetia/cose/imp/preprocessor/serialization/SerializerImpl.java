/*
 * Writes the preprocessed import as a stream of length-delimited protostuff messages. Each message
 * wraps one model item in SerializedImportObjectWrapper, so every message is read with the single
 * schema built in the constructor. A transaction boundary is written as a header holding its name
 * and object count, then one message per import object or group in list order, then one message
 * per deferred relation. One buffer is shared by all writes and cleared after each, so calls must
 * not overlap.
 */
package com.veldetia.cose.imp.preprocessor.serialization;

import com.veldetia.cose.imp.model.DeferredRelationship;
import com.veldetia.cose.imp.model.ImportAttributeValue;
import com.veldetia.cose.imp.model.ImportMetadata;
import com.veldetia.cose.imp.model.ImportObject;
import com.veldetia.cose.imp.model.ImportObjectGroup;
import com.veldetia.cose.imp.model.SerializableImportItem;
import com.veldetia.cose.imp.model.SerializedImportObjectWrapper;
import com.veldetia.cose.imp.model.TransactionBoundary;
import com.veldetia.cose.imp.preprocessor.model.AbstractImportItem;
import com.veldetia.cose.imp.preprocessor.model.DeferredRelation;
import com.dyuproject.protostuff.CollectionSchema;
import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.MapSchema;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.ExplicitIdStrategy;
import com.dyuproject.protostuff.runtime.RuntimeSchema;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SerializerImpl implements Serializer {

    private final OutputStream outputStream;

    /**
     * Maps each written class to a fixed numeric id, and the stream carries these ids instead of
     * class names. A reader must register the same numbers for the same classes.
     */
    private final ExplicitIdStrategy.Registry registry = new ExplicitIdStrategy.Registry();

    /**
     * Reused for every message and cleared after each write, so the buffer is not reallocated per
     * item.
     */
    private final LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
    private Schema<SerializedImportObjectWrapper> schema;

    public SerializerImpl(OutputStream outputStream)
    {
        try
        {
            this.outputStream = outputStream;
            // Register all object classes that are going to be serialized.
            registry.registerPojo(SerializedImportObjectWrapper.class, 1);
            // The ids 1 to 9 define the stream format, and changing or reusing one changes how a
            // matching reader interprets the data. The ImportObject and ImportObjectGroup
            // registered here are the model classes, not the preprocessor ones.
            registry.registerPojo(ImportMetadata.class, 2);
            registry.registerPojo(ImportObject.class, 3);
            registry.registerPojo(ImportAttributeValue.class, 4);
            registry.registerPojo(ImportObjectGroup.class, 5);
            // This is the imported model TransactionBoundary, which serves as the header message,
            // not the preprocessor class passed to serialize.
            registry.registerPojo(TransactionBoundary.class, 6);
            registry.registerPojo(DeferredRelationship.class, 7);
            // The list and map fields of the model items are written through these registered
            // ArrayList and HashMap factories.
            registry.registerCollection(CollectionSchema.MessageFactories.ArrayList, 8);
            registry.registerMap(MapSchema.MessageFactories.HashMap, 9);
            // The schema is built against the explicit id strategy, so the SerializableImportItem
            // field of the wrapper is written with the registered ids.
            schema = RuntimeSchema.getSchema(SerializedImportObjectWrapper.class, registry.strategy);
        }
        catch (Exception e)
        {
            // Registration or schema errors are rethrown unchecked, with the cause kept.
            throw new RuntimeException("An error occurred while creating the object output stream", e);
        }
    }

    @Override
    public void serialize(ImportMetadata importMetadata)
    {
        serializeObject(importMetadata);
    }

    @Override
    public void serialize(com.veldetia.cose.imp.preprocessor.model.TransactionBoundary transactionBoundary)
    {
        // Write the start delimiter
        serializeObject(new TransactionBoundary(transactionBoundary.getName(), transactionBoundary.getObjectCount()));
        // Write the actual data
        for (AbstractImportItem abstractImportItem : transactionBoundary.getImportItems())
        {
            // Only the two known subclasses are converted, and an item of any other subclass
            // writes no message.
            if (abstractImportItem instanceof com.veldetia.cose.imp.preprocessor.model.ImportObject)
            {
                com.veldetia.cose.imp.preprocessor.model.ImportObject importObject =
                    (com.veldetia.cose.imp.preprocessor.model.ImportObject) abstractImportItem;
                // The model object receives the same attribute and relation map instances, because
                // its constructor assigns them without copying.
                serializeObject(new ImportObject(importObject.getUor(), importObject.getAttributes(), importObject.getRelations()));
            }
            else if (abstractImportItem instanceof com.veldetia.cose.imp.preprocessor.model.ImportObjectGroup)
            {
                com.veldetia.cose.imp.preprocessor.model.ImportObjectGroup importObjectGroup =
                    (com.veldetia.cose.imp.preprocessor.model.ImportObjectGroup) abstractImportItem;
                // A group becomes one message whose objects keep the group's list order.
                List<ImportObject> importObjects = new ArrayList<ImportObject>();
                for (com.veldetia.cose.imp.preprocessor.model.ImportObject importObject : importObjectGroup.getImportObjects())
                {
                    importObjects.add(new ImportObject(importObject.getUor(), importObject.getAttributes(), importObject.getRelations()));
                }
                serializeObject(new ImportObjectGroup(importObjects));
            }
        }
        // Write all deferred relations
        for (DeferredRelation deferredRelation : transactionBoundary.getDeferredRelations().values())
        {
            // Deferred relations follow every item of the boundary, in the iteration order of the
            // HashMap values.
            serializeObject(new DeferredRelationship(deferredRelation.getUor(), deferredRelation.getRelations()));
        }
    }
    
    @Override
    public void close()
    {
        try
        {
            outputStream.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Serializes the given object with protostuff as a length-delimited message.
     * 
     * @param serializableImportItem
     *            the object to serialize
     */
    private void serializeObject(SerializableImportItem serializableImportItem)
    {
        try
        {
            // The items are wrapped so that every item is written with the same schema.
            ProtostuffIOUtil.writeDelimitedTo(outputStream, new SerializedImportObjectWrapper(serializableImportItem), schema, buffer);
            // Clear the buffer so it can be reused.
            buffer.clear();
            // Flush without closing the stream.
            outputStream.flush();
        }
        catch (Exception e)
        {
            // A failed write or flush is rethrown unchecked with its cause kept. The buffer is not
            // cleared on this path.
            throw new RuntimeException("An error occurred while writing to the object output stream", e);
        }
    }
}
