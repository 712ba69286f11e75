/*
 * Represents a tree element whose id, parent and children are string keys, so links between nodes
 * are stored as ids rather than object references.
 */
package com.belvivik.util;

import com.belvivik.data.IdObject;

import java.util.LinkedList;
import java.util.List;

/**
 * An element held in a Tree. Its id is the element's toString(), the key Tree looks nodes up by;
 * parent and children are kept as such keys too.
 */
public class Node<T> extends IdObject {

    private T data;
    /**
     * This is a list, so adding the same child twice stores its id twice, and removeChild removes
     * only one copy.
     */
    private List<String> children = new LinkedList<String>();

    public Node() {
    }

    public Node(T data) {
        this.data = data;
        // data must not be null here, because its toString() becomes the id.
        this.id = data.toString();
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public List<String> getChildren() {
        return children;
    }

    public void addChild(Node<T> child) {
        children.add(child.getId());
    }

    public boolean removeChild(Node<T> child) {
        return children.remove(child.getId());
    }

    /**
     * Puts this node under the given one: records it as the parent and adds this node to its
     * children.
     */
    public void setParentNode(Node<T> parent) {
        this.parent = parent.getId();
        parent.addChild(this);
    }
}
