// Stand-in for ActiveAndroid's Delete: starts a statement that removes rows of a model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
