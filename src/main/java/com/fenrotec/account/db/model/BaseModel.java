/*
 * Contract for models that convert to and from ContentValues keyed by column names.
 */
package com.fenrotec.account.db.model;

import android.content.ContentValues;

public interface BaseModel<T> {

    ContentValues convertToCV();
    T create(ContentValues data);
}
