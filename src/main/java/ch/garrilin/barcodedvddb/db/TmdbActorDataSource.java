/*
 * Binds the generic data source to TmdbCast entries without storing anything: addOrUpdate returns
 * false, the getters return null and delete does nothing. These methods are package-private, so
 * only classes in this package can call them.
 */
package ch.garrilin.barcodedvddb.db;

import android.content.Context;
import android.database.Cursor;

import ch.garrilin.barcodedvddb.model.TmdbCast;

import java.util.List;

public class TmdbActorDataSource extends AbstractDataSource<Long, TmdbCast> {

    public TmdbActorDataSource(Context context) {
        super(context);
    }

    @Override
    boolean addOrUpdate(TmdbCast entry) {
        return false;
    }

    @Override
    TmdbCast get(Long id) {
        return null;
    }

    @Override
    void delete(Long id) {

    }

    @Override
    List<TmdbCast> getAll() {
        return null;
    }

    @Override
    List<TmdbCast> search(String... queryArguments) {
        return null;
    }

    @Override
    TmdbCast fillData(Cursor cursor) {
        return null;
    }
}
