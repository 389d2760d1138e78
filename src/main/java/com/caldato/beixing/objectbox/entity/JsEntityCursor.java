package com.caldato.beixing.objectbox.entity;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for "JsEntity".
 * Note that this is a low-level class: usually you should stick to the Box class.
 */
public final class JsEntityCursor extends Cursor<JsEntity> {
  // Constants for easy access to PropertyIds (by ID / by entity's Class).

  private final static JsEntity_.JsEntityIdGetter ID_GETTER = JsEntity_.__ID_GETTER;

  /** Id for key. */
  private static final int __ID_key = JsEntity_.key.id;

  /** Id for value. */
  private static final int __ID_value = JsEntity_.value.id;

  public JsEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, JsEntity_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(JsEntity entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(JsEntity entity) {
    String key = entity.getKey();
    // A property id of 0 leaves that slot out of the write, so null strings are skipped.
    int __id1 = key != null ? __ID_key : 0;
    String value = entity.getValue();
    int __id2 = value != null ? __ID_value : 0;

    long id = collect313311(cursor, entity.getId(), 3, __id1, key, __id2, value, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
    // The returned id is written back, so later puts of this object update the same record.
    entity.setId(id);
    return id;
  }

  /**
   * Creates cursors for JsEntity; JsEntity_.__CURSOR_FACTORY holds the one instance.
   */
  static final class Factory implements CursorFactory<JsEntity> {
    @Override
    public Cursor<JsEntity> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new JsEntityCursor(tx, cursor, boxStore);
    }
  }
}
