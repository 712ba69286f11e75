package com.belvivik.util;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Basic tree structure. Supports all common operations including the 
 * four different traversal types. 
 * 
 * <b>NB</b> This tree should not be used with huge datasets (i.e. in servers?)
 * as the elements or the tree will be held in memory.
 *
 * @param <T>
 */
public class Tree<T> {
    
    protected ServiceLogger logger = Log.getLogger(this.getClass());

    // The root tree element. Might be null if no nodes have been added to the tree
    protected Node<T> root = null;

    // map node IDs (Id.toString()) with the corresponding node objects 
    // for fast retrieval. 
    protected Map<String, Node<T>> nodemap = null;
    
    /**
     * Every public wrapper synchronizes on this object. The underscore methods expect the caller
     * to already hold it, so they can call one another without locking again.
     */
    protected Object locker = new Object();
    
    /**
     * When set, this maps the tree's name to its current root. _add and _removeSubTree keep that
     * entry in step with root.
     */
    protected Map<String, Node<T>> rootmap = null;
    
    protected String name = "tree";
    
    public Tree() {
        createNodeMap(name, null);
    }
    
    public Tree(String name, TypeReference<Node<T>> nodeTypeRef) {
        createNodeMap(name, nodeTypeRef);
    }
    
    /**
     * A null or empty name keeps the default "tree". The node map always starts empty.
     */
    protected void createNodeMap(String name, TypeReference<Node<T >> nodeTypeRef) {
        if (!StringUtil.isNullOrEmpty(name)){
            this.name = name;
        }
        logger.debug("Creating tree name={}", this.name);
        nodemap = new HashMap<>();
    }
    
    public String getName() {
        return name;
    }
    
    public List<T> getNodes(Collection<String> ids) {
        synchronized(locker) {
            return _getNodes(ids);
        }
    }
    
    /**
     * Ids with no node are skipped, so the result can be shorter than ids. Order follows the
     * iteration order of ids, and a null collection gives an empty list.
     */
    protected List<T> _getNodes(Collection<String> ids) {
        List<T> result = new LinkedList<T>();
        if (ids != null) {
            for(String id : ids) {
                Node<T> n = nodemap.get(id);
                if (n != null){
                    result.add(n.getData());
                }
            }
        }
        return result;
    }
    /**
     * Add a node to the tree and associate it with a parent node. 
     * 
     * @param n the node to add. 
     * @param parent The parent node. Can be null: in this case node <b>n</b> 
     * becomes the new root and the 'old' root is attached to it.
     * @return <b>true</b> if the node has been added, <b>false</b> otherwise. 
     */
    public boolean add(T n, T parent) {
        synchronized(locker) {
            return _add(n, parent);
        }
    }
    
    /**
     * Nodes are keyed by n.toString(), so two elements with the same string count as one node
     * here. A duplicate is only logged, and the call still returns true.
     */
    protected boolean _add(T n, T parent) {
        boolean result = true;
        if (n == null) {
            throw new IllegalArgumentException("Cannot add a null node.");
        }
        if (_exists(n)) {
            // prevent adding nodes twice
            logger.warn("Node {} already in the tree.", n);
        } else {
            Node<T> node = new Node<>(n);
            // With no parent, the new node replaces the root. The previous root, if any, is linked
            // to it through setParentNode.
            if (parent == null){
                if (root != null) {
                    root.setParentNode(node);
                }
                root = node;
                if (rootmap != null) {
                    rootmap.put(this.name, root);
                }
            } else {
                // check that the parent exists
                if (!_exists(parent)) {
                    throw new IllegalArgumentException("Cannot add a non-root "
                            + "node whose parent is not already in the tree.");
                }
                Node<T> p = nodemap.get(parent.toString());
                if (p == null){
                    logger.error("Unable to retrieve tree node {}", parent.toString());
                    return false;
                }
                // attach the node to the parent; add the parent id to the node 
                // and update the parent in the node map
                p.addChild(node);
                node.setParent(p.getId());
                nodemap.put(p.getId(), p);
            }
            // add node to the map. 
            nodemap.put(n.toString(), node);
        }
        return result;
    }
    
    public Tree<T> getSubTree(T n) {
        synchronized(locker) {
            return _getSubTree(n);
        }
    }
    
    /**
     * Returns null when n is null or not in the tree. Preorder adds each parent to the copy before
     * its children, which add requires.
     */
    protected Tree<T> _getSubTree(T n) {
        Tree<T> tree = null;
        if (n != null && exists(n)){
            // traverse the tree in preorder and add each node to a new tree. 
            CopyProcessor cp = new CopyProcessor();
            // _traverse reports the starting node with a null parent, so n becomes the root of the
            // copy even when it has a parent in this tree.
            traverse(n, cp, TraversalType.PREORDER);
            tree = cp.getTree();
        }
        return tree;
    }
    
    /**
     * This method returns all the nodes in the subtree rooted in <b>n</b> 
     * in preorder. If we imagine <b>n</b> as the root of a subtree, 
     * the returned list will contain all nodes of the subtree. 
     * 
     * @param n the node whose subtree we are interested in.
     * @return a list of nodes in the subtree rooted in <b>n</b>. The operation does not affect the tree: nodes are only collected.
     */
    public List<T> getSubTreeNodes(T n) {
        synchronized(locker) {
            return _getSubTreeNodes(n);
        }
    }
    
    /**
     * Returns null, not an empty list, when n is null or absent. Otherwise the list starts with n
     * itself, followed by its descendants in preorder.
     */
    protected List<T> _getSubTreeNodes(T n) {
        List<T> list = null;
        if (!_exists(n)){
            return list;
        } else {
            CollectionProcessor cp = new CollectionProcessor();
            _traverse(n, cp, TraversalType.PREORDER);
            list = cp.getCollection();
        }
        return list;
    }
    
    public List<String> getSubTreeIds(T n) {
        synchronized(locker) {
            return _getSubTreeIds(n);
        }
    }
    
    /**
     * Follows the same rules as _getSubTreeNodes but collects keys (toString) instead of elements.
     */
    protected List<String> _getSubTreeIds(T n) {
        List<String> list = null;
        if (!_exists(n)){
            return list;
        } else {
            IdCollectionProcessor cp = new IdCollectionProcessor();
            _traverse(n, cp, TraversalType.PREORDER);
            list = cp.getCollection();
        }
        return list;
    }
    
    /**
     * Removes the subtree rooted in the specified node <b>n</b>. Note 
     * that  <b>n</b> if it is the root of the tree then the whole tree is
     * removed.
     * 
     * @param n the root of the subtree to remove.
     * 
     * @return <b>true</b> if the operation succeeded, <b>false</b> otherwise.
     */
    
    public boolean removeSubTree(T n) {
        synchronized(locker) {
            return _removeSubTree(n);
        }
    }

    /**
     * The root test uses equals, while the existence test uses the toString key. Removing the root
     * drops every entry in the map.
     */
    protected boolean _removeSubTree(T n) {
        boolean result = false;
        if (!_exists(n)){
            // no node to remove, return
            System.out.println("Node doesn't exist.");
            return result;
        }
        if (_isRoot(n)){
            // node is the root, then clear all the children and also node n
            nodemap.clear();
            root = null;
            if (rootmap != null) {
                rootmap.remove(this.name);
            }
            result = true;
        } else {
            // Collected while the subtree's keys are still in nodemap, because the traversal
            // resolves each child id through the map.
            Collection<T> nodes = _getSubTreeNodes(n);
            if (nodes == null){
                // should never happen but, just in case.
                logger.warn("Couldn't get node collection.");
                return result;
            }
            Node<T> node = nodemap.get(n.toString());
            if (node == null){
                logger.warn("Couldn't get the node.");
                return result;
            }
            // get the parent node; remove the children and update 
            // the map
            String parentId = node.getParent();
            if (parentId == null) {
                // should never happen ...
                logger.warn("Couldn't get the parent node id.");
                return result;
            }
            Node<T> parent = this.nodemap.get(parentId);
            if (parent == null) {
                // should never happen ... 
                logger.warn("Couldn't get the parent node.");
                return result;
            }
            if (!parent.removeChild(node)){
                // should never happen but just in case ...
                logger.warn("Couldn't detach node from parent.");
                return result;
            }
            nodemap.put(parentId, parent);
            // remove all elements in the collection from nodes
            for(T tmp : nodes) {
                nodemap.remove(tmp.toString());
            }
            result = true;
        }
        return result;
    }
    
    /**
     * @return the tree root element. This might be <b>null</b> if the tree is empty.
     */
    public T getRoot() {
        synchronized(locker) {
            return _getRoot();
        }
    }
    
    protected T _getRoot() {
        return root == null ? null : root.getData();
    }
    
    public boolean exists(T n) {
        synchronized(locker) {
            return _exists(n);
        }
    }
    
    /**
     * Checks whether the tree contains the specified node.
     * 
     * @param n
     * @return true if node <b>n</b> is present in the tree.
     */
    protected boolean _exists(T n) {
        return (n == null || n.toString() == null) ? false : nodemap.containsKey(n.toString());
    }
    
    public T find(T n) {
        synchronized(locker) {
            return _find(n);
        }
    }
    
    /**
     * 
     * Finds the element <b>n</b> in the tree and return it. Note that in effect this
     * method returns a reference to the element passed in input (if such element 
     * exists in the tree). 
     * 
     * It is normally not needed to access the nodes in the tree unless a node has 
     * been updated and the state of the node needs to be synchronized with that of
     * the tree. 
     * 
     * @param n the element to search in the tree 
     * @return the (first) element matching <b>n</b> in the tree or <b>null</b>
     * if the specified <b>n</b> is not in the tree or invalid: id cannot be 
     * <b>null</b>. 
     */
    protected T _find(T n) {
        return (n == null) ? null : _findKey(n.toString());
    }
    
    public T findKey(String key) {
        synchronized(locker) {
            return _findKey(key);
        }
    }
    
    protected T _findKey(String key) {
        T data = null;
        if (!StringUtil.isNullOrEmpty(key)) {
            Node<T> node = nodemap.get(key);
            if (node != null) {
                data = node.getData();
            }
        }
        return data;
    }
    
    /**
     * Replaces the older version of an element with its newer version.<br>
     * Note that for this to work properly the two elements must have the 
     * same ID/Key.
     *  
     * @param oldNode
     * @param newNode
     * @return true if the operation succeeded, false otherwise.
     */
    public boolean replace(T oldNode, T newNode) {
        synchronized(locker) {
            return _replace(oldNode, newNode);
        }
    }
    /**
     * Only the stored element changes. The Node keeps its id, parent and children, so the
     * structure is untouched. Example: replacing an element keyed "x" with a newer one also keyed
     * "x" leaves every child of "x" in place.
     */
    protected boolean _replace(T oldNode, T newNode) {
        boolean result = false;
        if (oldNode == null || newNode == null) {
            // cannot proceed
            logger.warn("Nodes cannot be null");
            return result;
        }
        String oldKey = oldNode.toString();
        String newKey = newNode.toString();
        if (StringUtil.isNullOrEmpty(oldKey) || StringUtil.isNullOrEmpty(newKey)) {
            logger.warn("Node keys cannot be empty");
            return result;
        }
        if (!oldKey.equals(newKey)) {
            logger.warn("Cannot replace nodes with different keys.");
            return result;
        }
        // this is the node to replace
        Node<T> node = nodemap.get(oldKey);
        if (node == null) {
            logger.warn("Node {} does not exist.", oldKey);
            return result;
        }
        // O.K. replace node
        node.setData(newNode);
        nodemap.put(node.getId(), node);
        result = true;
                
        return result;
    }
  
    /**
     * Returns the size of the tree: this a count of the distinct node
     * keys used in the tree (i.e. the number of nodes in the tree). 
     * Multiple nodes with the same key are counted as one. 
     * 
     * @return the size of the tree. 
     */
    public int size() {
        // There is one map entry per distinct key, so an element whose key already exists is never
        // counted twice.
        return this.nodemap.size();
    }
    
    public boolean isRoot(T n) {
        synchronized(locker) {
            return _isRoot(n);
        }
    }
    
    /**
     * Compares with equals rather than by key, unlike the other lookups.
     */
    protected boolean _isRoot(T n) {
        return (n == null || root == null) ? false : n.equals(root.getData());
    }
    
    public T getParent(T n) {
        synchronized(locker) {
            return _getParent(n);
        }
    }
    
    /**
     * Returns the parent of element <b>n</b> in the tree.
     * 
     * @param n the node whose parent we wish to know.   
     * 
     * @return the parent element. If <b>n</b> is not in the tree 
     * an {@link IllegalArgumentException} exception is raised. 
     */
    protected T _getParent(T n) {
        // n must not be null, since toString is called on it before any check. A node whose parent
        // id finds no entry in the map also throws.
        Node<T> node = this.nodemap.get(n.toString());
        if (node == null) {
            throw new IllegalArgumentException("node not in the tree.");
        }
        Node<T> parent = this.nodemap.get(node.getParent());
        if (parent == null) {
           throw new IllegalArgumentException("node not in the tree.");             
        }
        return parent.getData();
    }
    
    /**
     * A null or unknown node yields an empty list here, while getChildIds returns null in the same
     * cases.
     */
    public List<T> getChildren(T n) {
        synchronized(locker) {
            return _getNodes(_getChildIds(n));
        }
    }
    
    public List<String> getChildIds(T n) {
        synchronized(locker) {
            return _getChildIds(n);
        }
    }
    
    /**
     * Returns null for a null node or one not in the tree.
     */
    protected List<String> _getChildIds(T n) {
        List<String> list = null;
        if (n != null) {
            Node<T> node = nodemap.get(n.toString());
            if (node != null) {
                list = node.getChildren();
            }
        }
        return list;
    }
    
    /**
     * Gets the list of ancestors of element <b>n</b>. The list
     * will include the whole ascending path up to the root, ordered from the 
     * root down to node <b>n</b> itself. 
     * <b>n</b> must belong to the tree, otherwise <b>null</b> is returned.
     * 
     * @param n An element in the tree.
     * 
     * @return an ordered list of ancestors starting from the root, <b>null</b>
     * if <b>n</b> is <b>null</b> or is not in the tree. This list contains
     * only the root if n is the root of the tree.
     *  
     */
    public List<T> getAncestors(T n) {
        synchronized(locker) {
            return _getAncestors(n);
        }
    }
        
    protected List<T> _getAncestors(T n) {
        LinkedList<T> list = null;
        if (n != null) {
            Node<T> node = nodemap.get(n.toString());
            if (node != null){
                list = new LinkedList<T>();
                addAncestor(list, node);
            }
        }
        return list;
    }
    
    /**
     * Recursing before list.add puts the root first and the starting node last. Example: for c
     * under b under a, the list is [a, b, c]. If a parent id has no map entry, the chain stops
     * there without error. Recursion depth equals the node's depth.
     */
    protected void addAncestor(List<T> list, Node<T> n) {
        if (n != null && list != null){
            String parentId = n.getParent();
            if (parentId != null) {
                addAncestor(list, nodemap.get(parentId));
            }
            // (after adding all the parents) add the node itself
            list.add(n.getData());
        }
    }
    
    public boolean isAncestor(T n, T ancestor) {
        synchronized(locker) {
            return _isAncestor(n, ancestor);
        }
    }
    
    /**
     * Returns true if node <b>ancestor</b> is an ancestor of node <b>n</b>.
     * Note that a node is considered an ancestor of itself. 
     * @param n
     * @param ancestor
     * @return
     */
    protected boolean _isAncestor(T n, T ancestor) {
        // Walks up from n through parent ids until a map lookup fails. n itself matches, so
        // isAncestor(x, x) is true whenever x is in the tree.
        boolean result = false;
        if (n == null || ancestor == null) {
            return result;
        }
        Node<T> node = nodemap.get(n.toString());
        Node<T> ancestorNode = nodemap.get(ancestor.toString());
        if (node == null || ancestorNode == null ) {
            // n or ancestor are not in the tree
            return result;
        }
        while (node != null) {
            if (node.equals(ancestorNode)) {
                result = true;
                return result;
            }
            node = nodemap.get(node.getParent());
        }
        return result;
    }
    
    /**
     * Returns the common ancestor of nodes <b>n1</b> and <b>n2</b>, or
     * <b>null</b> if either of them is not in the tree. 
     * 
     * @param n1
     * @param n2
     * @return
     */
    public T getCommonAncestor(T n1, T n2) {
        synchronized(locker) {
            return _getCommonAncestor(n1, n2);
        }
    }

    protected T _getCommonAncestor(T n1, T n2) {
        
        // exists and getAncestors lock again on the same object. The caller already holds that
        // lock, and Java monitors are reentrant.
        if (!exists(n1) || !exists(n2)){
            return null;
        }
        if (n1.equals(n2)) {
            return n1;
        }
        // Both lists run root first. Example: for a/b/d and a/c the lists are [a, b, d] and [a,
        // c], which differ at the second step, so a is returned. For a/b/d and a/b the loop ends
        // with itr1 still holding d, so n2 (b) is returned.
        List<T> l1 = getAncestors(n1);
        List<T> l2 = getAncestors(n2);
        
        Iterator<T> itr1 = l1.iterator();
        Iterator<T> itr2 = l2.iterator();
        
        // first element defines the tree root 
        T common = root.getData();
        while (itr1.hasNext() && itr2.hasNext()) {
            T m1 = itr1.next();
            T m2 = itr2.next();
            
            if (!m1.equals(m2)){
                // will return the last known common element
                return common;
            } else {
                common = m1;
            }
        }
        
        // if we are still here then we must check whether 
        // one of the 2 iterators is at its end while the other isn't 
        // (e.g. n1 is the last child of the root while n2 
        // is somewhere down the tree)
        if (itr1.hasNext()) {
            // All the elements of l2 are contained in l1; n2 is the 
            // common ancestor
            return n2;
        }
        return n1;
    }
    
    /**
     * Each node has possibly multiple children and the 
     * 'traverse' operation allows any kind of action to be performed on the data. 
     * The 'logic' to carry out is therefore decoupled from the tree structure 
     * and that makes the tree implementation autonomous from the data it hosts. 
     * 
     * The operation allows different traversal methods (preorder, postorder, inorder, levelorder) to
     * to be used. The {@link TreeProcessor} interface offers a uniform and common exit point for all 
     * traversal methods. 
     * 
     * @param p the processor implementation to process the data. 
     */
    public void traverse(TreeProcessor<T> p, TraversalType type) {
        // On an empty tree this does nothing, and the processor is never called.
        if (root != null){
            traverse(root.getData(), p, type);
        }
    }
    
    /**
     * Traverses a subtree of the current tree rooted in node <b>n</b>. Note 
     * that the subtree rooted in <b>n</b> mut be in the top tree otherwise 
     * an exception {@link IllegalArgumentException} will be thrown. In fact
     * the {@link Tree#_traverse(Object, TreeProcessor, TraversalType)} operation does not behave as a wrapper for 
     * the processor. 
     * 
     * @param n the node at  the root of the subtree to traverse.
     * @param p the callback processor. Cannot be <b>null</b>.
     */
    public void traverse(T n, TreeProcessor<T> p, TraversalType type) {
        // n must not be null, since _traverse calls toString on it.
        synchronized(locker) {
            _traverse(n, p, type);
        }
    }
    
    /**
     * Traverses a the tree rooted in node <b>n</b>. Note 
     * that the subtree rooted in <b>n</b> mut be in the top tree otherwise 
     * an exception {@link IllegalArgumentException} will be thrown. In fact
     * the {@link Tree#_traverse(Object, TreeProcessor, TraversalType)} operation does not behave as a wrapper for 
     * the processor. 
     * 
     * @param n the node at  the root of the subtree to traverse.
     * @param p the callback processor. Cannot be <b>null</b>.
     */
    protected void _traverse(T n, TreeProcessor<T> p, TraversalType type) {
        // Levels and parents are relative to n. The starting node is reported at level 0 with a
        // null parent, whatever its depth in this tree.
        if (p == null) {
            throw new IllegalArgumentException("Processor cannot be null.");
        }
        Node<T> node = nodemap.get(n.toString());
        if (node == null) {
            throw new IllegalArgumentException("Starting node is not in the tree.");
        }
        switch(type) {
            case PREORDER:
                traversePreorder(node, null, 0, p);
                break;
            case INORDER:
                traverseInorder(node, null, 0, p);
                break;
            case POSTORDER:
                traversePostorder(node, null, 0, p);
                break;
            case LEVELORDER:
                traverseLevelorder(node, null, 0, p);
                break;
            default:
                break;
        }
        
    }
    
    /**
     * Returns false as soon as the processor does, and each caller up the recursion then returns
     * false too. One false therefore ends the whole traversal, not just the current subtree. A
     * child id with no map entry is logged and skipped.
     */
    protected boolean traversePreorder(Node<T> n, Node<T> parent, int level, TreeProcessor<T> p) {
        boolean result = false;
        boolean is_leaf = n.getChildren().isEmpty();
        T data = (parent != null) ? parent.getData() : null;
        
        boolean keep = p.process(n.getData(), data, level, is_leaf);
        if (keep) {
            if (!is_leaf) {
                for (String cid : n.getChildren()) {                    
                    Node<T> c = nodemap.get(cid);
                    if (c != null){
                        if (!traversePreorder(c, n, level + 1, p)){
                            // interrupt traversal
                            return result;
                        }
                    } else {
                        logger.warn("Inconsistent tree node child {}", cid);
                    }
                }
            }
            // done traversing this child ... 
            result = true;
       } 
        return result;
    }
        
        
    protected boolean traverseInorder(Node<T> n, Node<T> parent, int level, TreeProcessor<T> p) {
        boolean result = false;
        boolean is_leaf = n.getChildren().isEmpty();
        T data = null;
        if (parent != null) {
            data = parent.getData();
        } 
        // first scenario: the element is a leaf -> treat it the same as for preorder
        if (is_leaf){
            if (!p.process(n.getData(), data, level, is_leaf)) {
                return result;
            } 
        } else {
            // in this case we have to visit the kids in the element ...
            Iterator<String> itr = n.getChildren().iterator();
            // the first traversal is on the left-most child -> go to the very 
            // end of this trail
            String id = itr.next();
            Node<T> c = nodemap.get(id);
            if (c != null){
                if (!traverseInorder(c, n, level + 1, p)){
                    // interrupt traversal
                    return result;
                }
            } else {
                logger.warn("Inconsistent tree node child {}", id);
            }
            // once we are done with the last child, process this node
            if (!p.process(n.getData(), data, level, is_leaf)) {
                return result;
            }
            // process remaining children (if any)
            while (itr.hasNext()) {
                id = itr.next();
                Node<T> c1 = nodemap.get(id);
                if (c1 != null){
                    if (!traverseInorder(c1, n, level + 1, p)){
                        // interrupt traversal
                        return result;
                    }
                } else {
                    logger.warn("Inconsistent tree node child {}", id);
                }
            }
       } 
        // Reaching this point without an interruption tells the caller to continue with its
        // remaining steps.
        return true;
    }
    
    protected boolean traversePostorder(Node<T> n, Node<T> parent, int level, TreeProcessor<T> p) {
        boolean result = false;
        boolean is_leaf = n.getChildren().isEmpty();
        T data = null;
        if (parent != null){
            data = parent.getData();
        }
        // Every child subtree is finished before this node is reported. A false from any of them
        // stops the traversal before this node is reached.
        if (!is_leaf) {
            // visit each children in post order: first go the very end of each first child ... 
            for (String cid : n.getChildren()) {                    
                Node<T> c = nodemap.get(cid);
                if (c != null){
                    if (!traversePostorder(c, n, level + 1, p)){
                        // interrupt traversal
                        return result;
                    }
                } else {
                    logger.warn("Inconsistent tree node child {}", cid);
                }
             }
        }
       // now process this child itself!
       if (!p.process(n.getData(), data, level, is_leaf)) {
            // interrupted
            return result;
        } 
        result = true;

        return result;
        
    }
    
    protected boolean traverseLevelorder(Node<T> n, Node<T> parent, int level, TreeProcessor<T> p) {
        // The three queues move in step. Each child adds one entry to all three, and each loop
        // takes one from all three, so node, parent and level stay paired. The loop is iterative,
        // so a deep tree does not grow the call stack.
        Queue<Node<T>> queue = new LinkedList<Node<T>>();
        Queue<Node<T>> parentQueue = new LinkedList<Node<T>>();
        Queue<Integer> levels = new LinkedList<Integer>();
        queue.offer(n);
        parentQueue.offer(parent);
        levels.offer(level);
        boolean result;
        while(!queue.isEmpty()) {
            Node<T> current = queue.poll();
            Node<T> currentParent = parentQueue.poll();
            int lvl = levels.poll();
            boolean is_leaf = current.getChildren().isEmpty();
            T data = null;
            if (currentParent != null) {
                data = currentParent.getData();
            }
            boolean processed = p.process(current.getData(), data, lvl, is_leaf);
            if (!processed){
                // interrupted
                return false;
            }
            Iterator<String> itr = current.getChildren().iterator();
            while (itr.hasNext()) {
                String id = itr.next();
                Node<T> child = nodemap.get(id);
                if (child != null){
                    queue.offer(child);
                    parentQueue.offer(current);
                    levels.offer(lvl + 1);
                } else {
                    logger.warn("Inconsistent tree node child {}", id);
                }
            }        
        }
        result = true;

        // done going through the queue
        return result;
    }
    
    /**
     * Prints in preorder from the root, so each node appears above its children.
     */
    public void print() {
        TreeProcessor<T> p = new PrintProcessor();
        this.traverse(p, TraversalType.PREORDER);
    }
    
    /**
     * Builds into a fresh Tree named "tree". This only works with a preorder walk, where every
     * parent is added before its children. It is an inner class, so it is created through an
     * enclosing tree, e.g. tree.new CopyProcessor().
     */
    public class CopyProcessor implements TreeProcessor<T> {
        
        
        Tree<T> tree = new Tree<T>();
        
        public Tree<T> getTree() {
            return tree;
        }
        

        @Override
        public boolean process(T n, T parent, int level, boolean is_leaf) {
            // copy the visited node into the new tree
            tree.add(n, parent);
            return true;

        }

    }
    
    /**
     * Collects elements in visit order and never stops the traversal.
     */
    public class CollectionProcessor implements TreeProcessor<T> {
        
        List<T> list = new LinkedList<T>();
        
        public List<T> getCollection() {
            return list;
        }

        @Override
        public boolean process(T n, T parent, int level, boolean is_leaf) {
            list.add(n);
            return true;
        }
        
    }
    
    /**
     * Collects keys (toString) in visit order and never stops the traversal.
     */
    public class IdCollectionProcessor implements TreeProcessor<T> {
        
        List<String> list = new LinkedList<String>();
        
        public List<String> getCollection() {
            return list;
        }

        @Override
        public boolean process(T n, T parent, int level, boolean is_leaf) {
            list.add(n.toString());
            return true;
        }
        
    }
    
    
    /**
     * Prints one tab per level. "-->" marks a node with children.
     */
    public class PrintProcessor implements TreeProcessor<T>{

        @Override
        public boolean process(T n, T parent, int level, boolean is_leaf) {
            for (int i = 0; i < level; i++) {
                System.out.print("\t");
            }
            System.out.print(n + "(" + level + ")");
            if (is_leaf) {
                System.out.println();
            } else {
                System.out.println("-->");
            }
            return true;
        }
    }
    
    public class NullProcessor implements TreeProcessor<T>{

        @Override
        public boolean process(T n, T p, int level, boolean is_leaf) {
            System.out.println("Processing " + n + ":" + p);
            return true;
        }
    }
    
    public enum TraversalType {
        PREORDER,
        INORDER,
        POSTORDER,
        LEVELORDER
    };
}
