/*
 * Stores a many-to-many relation between sources and destinations as two maps of sorted sets, one
 * for each direction, and every mutator keeps them in step. add inserts into both sides, and the
 * remove methods delete emptied sets, so containsSource and containsDest are true only for keys
 * that still have a partner. The getters return the stored sets themselves, or null for unknown
 * keys.
 */
package rhombus.data;

import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

public class TwoWayHash<K, V> {
    
    Hashtable<K, TreeSet<V>> forward;
    Hashtable<V, TreeSet<K>> backward;
    
    public TwoWayHash() {
        forward = new Hashtable<K, TreeSet<V>>();
        backward = new Hashtable<V, TreeSet<K>>();
    }
    
    public void add(K source, V dest) {
        if (! forward.containsKey(source))
            forward.put(source, new TreeSet<V>());
            
        if (! backward.containsKey(dest))
            backward.put(dest, new TreeSet<K>());

        forward.get(source).add(dest);
        backward.get(dest).add(source);
    }
    
    public TreeSet<K> getSources(V dest) {
        return backward.containsKey(dest) ? backward.get(dest) : null;
    }

    public TreeSet<V> getDests(K source) {

        return forward.containsKey(source) ? forward.get(source) : null;
    }
    
    /**
     * Removes source from each of its destinations' sets, dropping any set left empty, before
     * removing its own entry.
     */
    public void removeSource(final K source) {
        final TreeSet<V> ref_set = getDests(source);
        if (ref_set != null) {
            for (V ref : ref_set) {
                TreeSet<K> dests = backward.get(ref);
                dests.remove(source);
                if (dests.size() == 0) backward.remove(ref);
            }
            forward.remove(source);
        }
    }

    public void removeDest(final V dest) {
        final TreeSet<K> ref_set = getSources(dest);
        if (ref_set != null) {
            for (K ref : ref_set) {
                TreeSet<V> sources = forward.get(ref);
                sources.remove(dest);
                if (sources.size() == 0) forward.remove(ref);
            }
            backward.remove(dest);
        }
    }

    public void clear() {
        forward.clear();
        backward.clear();
    }

    public Set<K> getAllSources() {
        return forward.keySet();
    }

    public Set<V> getAllDests() {
        return backward.keySet();
    }
    
    public boolean containsSource(K key) {
        return forward.containsKey(key);
    }

    public boolean containsDest(V key) {
        return backward.containsKey(key);
    }

    /**
     * False when the source is unknown, and no entry is created.
     */
    public boolean containsPair(K skey, V dkey) {
        return forward.containsKey(skey) && forward.get(skey).contains(dkey);
    }
}
