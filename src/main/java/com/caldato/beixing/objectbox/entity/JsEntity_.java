/*
 * ObjectBox metadata for JsEntity: its names, id getter, cursor factory and three properties (id,
 * key, value). Boxes and queries read these to map entity fields to stored values. The entity id 1
 * and property ids 1 to 3 must match the model built in MyObjectBox.
 */
package com.caldato.beixing.objectbox.entity;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "JsEntity". Can be used for QueryBuilder and for referencing DB names.
 */
public final class JsEntity_ implements EntityInfo<JsEntity> {

  public static final String __ENTITY_NAME = "JsEntity";

  public static final int __ENTITY_ID = 1;

  public static final Class<JsEntity> __ENTITY_CLASS = JsEntity.class;

  public static final String __DB_NAME = "JsEntity";

  public static final CursorFactory<JsEntity> __CURSOR_FACTORY = new JsEntityCursor.Factory();

  static final JsEntityIdGetter __ID_GETTER = new JsEntityIdGetter();

  /**
   * This is created before the Property fields below because each of them takes this instance.
   * Static initializers run top to bottom, so moving it lower would hand them null.
   */
  public final static JsEntity_ __INSTANCE = new JsEntity_();


  static final class JsEntityIdGetter implements IdGetter<JsEntity> {
    @Override
    public long getId(JsEntity object) {
      return object.getId();
    }
  }

  /**
   * Arguments are this info, the position in the property array, the property id, the Java type
   * and the name; only id adds the id flag and its database name.
   */
  public final static Property<JsEntity> id =
      new Property<JsEntity>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  public final static Property<JsEntity> key =
      new Property<JsEntity>(__INSTANCE, 1, 2, String.class, "key");

  public final static Property<JsEntity> value =
      new Property<JsEntity>(__INSTANCE, 2, 3, String.class, "value");

  /**
   * The array order follows each property's position argument: 0, 1, 2.
   */
  @SuppressWarnings("unchecked")
  public final static Property<JsEntity>[] __ALL_PROPERTIES = new Property[] {
      id,
      key,
      value
  };

  public final static Property<JsEntity> __ID_PROPERTY = id;

  @Override
  public Class<JsEntity> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Property<JsEntity>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<JsEntity> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<JsEntity> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<JsEntity> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public int getEntityId() {
    return __ENTITY_ID;
  }
}
