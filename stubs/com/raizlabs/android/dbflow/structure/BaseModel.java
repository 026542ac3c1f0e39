/*
 * Stand-in for DBFlow's BaseModel (not served by any registry): a row that stores itself through
 * the adapter of its class.
 */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

public class BaseModel implements Model {
    @SuppressWarnings("unchecked")
    private ModelAdapter<BaseModel> getModelAdapter() {
        return (ModelAdapter<BaseModel>) FlowManager.getModelAdapter(getClass());
    }

    public boolean exists() {
        return getModelAdapter().exists(this);
    }

    public void insert() {
        getModelAdapter().insert(this);
    }

    public void update() {
        getModelAdapter().update(this);
    }

    /** Updates the stored row, or inserts one when there is none. */
    public void save() {
        if (exists()) {
            update();
        } else {
            insert();
        }
    }
}
