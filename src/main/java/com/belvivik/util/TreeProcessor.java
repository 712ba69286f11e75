package com.belvivik.util;

/**
 * Returning false ends the whole traversal, not only the current subtree. For the starting node, p
 * is null and level is 0.
 */
public interface TreeProcessor<T> {

    /**
     * Processes a node in the tree. This the operation 
     * that is typically called during a traversal of a tree. 
     * 
     * @param n the node being visited. 
     * @param p the parent of this node.
     * @param level the depth of the node in the tree .
     * @param is_leaf whether the node is a leaf of the tree.
     * 
     * @return can return <b>false</b> if the processing has
     * to be interrupted; it will return <b>true</b> otherwise.
     */
    public boolean process(T n, T p, int level, boolean is_leaf);
    
    
}
