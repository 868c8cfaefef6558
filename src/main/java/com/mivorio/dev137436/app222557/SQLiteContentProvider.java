/*
 * Abstract content provider base that holds a per-thread transaction flag, so each thread sees its
 * own value.
 */
package com.mivorio.dev137436.app222557;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
