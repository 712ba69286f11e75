package com.belvivik.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Simply offers an easy way to build a tree out of 
 * custom structures of objects. 
 *
 * @param <T>
 */
public class TreeBuilder<T> {
    
    /**
     * The same tree is reused across calls, so a second fromParentMap adds into it.
     */
    Tree<T> tree = new Tree<T>();
    
    /**
     * Constructs a tree from a parent map.
     * 
     * @param map a map indicating parent/child relationships.
     * 
     * @return a new tree built from the map. 
     */
    public Tree<T> fromParentMap(Map<T, T> map) {
        // Keys are children and values are their parents. A null value, or a value that is not
        // itself a key, is added as a root, and each such node replaces the root in turn.
        if (map == null || map.isEmpty()) {
            // illegal argument, <b>map</b> cannot be null or empty
            throw new IllegalArgumentException("Input map cannot be empty.");
        }
        // each key in the map is an element that needs to be added 
        // to the tree, together with its ancestors.
        Set<T> nodes = map.keySet();
        Iterator<T> itr = nodes.iterator();
        while(itr.hasNext()) {
            T n = itr.next();
            addNodeFromParentMap(map, n);
        }
        // return the tree built from the map ...
        return tree;
    }
    
    /**
     * Parents are added depth first, before the child, so add always finds the parent in the tree.
     * Example: {c→b, b→a} adds a, then b, then c. A cycle such as {a→b, b→a} recurses without end,
     * because neither node exists until its parent has been added.
     */
    protected void addNodeFromParentMap(Map<T, T> map, T n) {
        
        if (!tree.exists(n)) {
            System.out.println("Procesing node " + n);
            // add the node and its parent to the tree.
            T p = map.get(n);
            if (p != null) {
                // add the parent node first
                addNodeFromParentMap(map, p);
            }
            // here p, if not null, has been added to the tree
            // add node to the tree
            tree.add(n, p);
            System.out.println("Added " + n + " -> " + p + " to the tree.");
        }
    }
    
    public Tree<T> getTree() {
        return tree;
    }

}
