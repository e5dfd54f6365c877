// Stand-in for the host program's com.zentaria.model.internal.ModelEntityList (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEventManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;

/**
 * A named, ordered list of model entities owned by the model or by another entity: create, uniquetag, get by tag,
 * index, remove, tags, iteration and copy. New members are made by the factory the owner gives the list.
 */
public class ModelEntityList<T extends PrimitiveModelEntity> extends ModelEntity implements Iterable<T> {

    /** Makes a new member of a list from its tag and the creation arguments. */
    public interface Factory<E extends PrimitiveModelEntity> {
        E make(ModelEntityList<E> list, String tag, String[] args);
    }

    protected final EMap<String, T> features = new BasicEMap<String, T>();
    protected Factory<T> factory;

    public ModelEntityList(Model model, PrimitiveModelEntity owner, String tag, Factory<T> factory) {
        super(model, tag);
        this.container = owner;
        this.factory = factory;
    }

    public void setFactory(Factory<T> factory) {
        this.factory = factory;
    }

    public T create(String tag, String... args) {
        if (features.containsKey(tag)) {
            throw new IllegalArgumentException("Duplicate tag: " + tag);
        }
        T item = factory.make(this, tag, args);
        add(item);
        return item;
    }

    /** Puts an entity made elsewhere into the list. */
    public T add(T item) {
        item.setContainer(this);
        if (item.getModel() == null) {
            item.setModel(model);
        }
        item.setRemoved(false);
        features.put(item.tag(), item);
        fire(LIST_EVENT_TYPES.ADD, item);
        return item;
    }

    private void fire(LIST_EVENT_TYPES type, T item) {
        if (model != null) {
            ModelEventManager manager = model.getModelEventManager();
            manager.fireListEvent(this, type, item);
        }
    }

    public String uniquetag(String prefix) {
        int i = 1;
        while (features.containsKey(prefix + i)) {
            i++;
        }
        return prefix + i;
    }

    @Override
    public T get(String tag) {
        return features.get(tag);
    }

    public T get(int index) {
        return features.get(index).getValue();
    }

    public boolean hasTag(String tag) {
        return features.containsKey(tag);
    }

    public int index(String tag) {
        return features.indexOfKey(tag);
    }

    public void remove(String tag) {
        T item = features.removeKey(tag);
        if (item != null) {
            item.setRemoved(true);
            if (model != null && item instanceof ModelEntity) {
                model.getModelEventManager().fireEntityEvent((ModelEntity) item,
                        com.zentaria.model.internal.events.ENTITY_EVENT_TYPES.REMOVE, -1, null);
            }
            fire(LIST_EVENT_TYPES.REMOVE, item);
        }
    }

    public String[] tags() {
        return getList().keySet().toArray(new String[features.size()]);
    }

    public int size() {
        return features.size();
    }

    public EMap<String, T> getFeatures() {
        return features;
    }

    /** The members by tag, in list order. */
    public Map<String, T> getList() {
        Map<String, T> m = new LinkedHashMap<String, T>();
        for (Map.Entry<String, T> e : features) {
            m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    /** The members that are active. */
    public List<T> getActiveList() {
        List<T> active = new ArrayList<T>();
        for (T item : this) {
            if (!(item instanceof ModelEntity) || ((ModelEntity) item).isActive()) {
                active.add(item);
            }
        }
        return active;
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<T>(getList().values()).iterator();
    }

    /** A detached list holding the same members (a snapshot). */
    public ModelEntityList<T> copy() {
        ModelEntityList<T> copy = new ModelEntityList<T>(model, container, tag, factory);
        for (Map.Entry<String, T> e : features) {
            copy.features.put(e.getKey(), e.getValue());
        }
        return copy;
    }
}
