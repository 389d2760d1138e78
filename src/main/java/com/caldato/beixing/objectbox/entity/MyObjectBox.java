/*
 * Builds the ObjectBox store configuration for the single JsEntity type. getModel encodes the
 * schema into bytes, and builder registers JsEntity_ against that model.
 */
package com.caldato.beixing.objectbox.entity;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(JsEntity_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // These last-used entity and index pairs must equal the entity id pair and the key index
        // pair set in buildEntityJsEntity.
        modelBuilder.lastEntityId(1, 7785407962181150037L);
        modelBuilder.lastIndexId(1, 5006471587603354751L);
        // Zero means the model has no relations.
        modelBuilder.lastRelationId(0, 0L);

        buildEntityJsEntity(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityJsEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("JsEntity");
        // Property 3 (value) has the highest property id, so it is passed as lastPropertyId.
        entityBuilder.id(1, 7785407962181150037L).lastPropertyId(3, 2977327821532780174L);
        entityBuilder.flags(1);
        entityBuilder
                .property("id", 6 /* Long */)
                .id(1, 2988640424817622444L).flags(1);
        entityBuilder
                .property("key", 9 /* String */)
                .id(2, 1373287163285370085L).flags(2080).indexId(1, 5006471587603354751L);
        entityBuilder.property("value", 9 /* String */)
                .id(3, 2977327821532780174L);
        entityBuilder.entityDone();
    }

}
