/*
 * Loads the company's enabled circles, caches that list, and arranges it into a Tree rooted at the
 * COMPANY_ROOT circle. getCircles builds the tree lazily through loadCircleTree. loadCircleTree
 * gets its list from getAllCircles (cache first, then the client), records each circle's children
 * in a map, and walks that map down from the root. The shared tree is replaced only when a new one
 * is built, under circlesLock.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.db.tables.CacheItem;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.Tree;
import com.belvivik.util.Utils;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.common.CircleClient;
import com.belvivik.ws.criteria.CircleCriteria;
import com.belvivik.ws.data.CircleInfo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CircleServiceProxy extends ServiceProxy {

  private CircleClient client = new CircleClient(getManager());

  private Tree<CircleInfo> circles = null;
  private Object circlesLock = new Object();

  /**
   * If loading fails, circles stays null and null is returned; the next call tries again.
   */
  public Tree<CircleInfo> getCircles() {
    if (circles == null)
      loadCircleTree();

    return circles;
  }

  /**
   * A null tree never overwrites the current one.
   */
  private void setCircles(Tree<CircleInfo> circles) {
    if (circles != null)
      synchronized (circlesLock) {
        this.circles = circles;
      }
  }

  public String register(CircleInfo c) {
    String r;
    if (null == c) {
      r = null;
      lastStatus = 100002;
    } else {
      r = client.create(c);
    }
    return r;
  }

  public CircleServiceProxy(Context context) {
    super(context);
    setLastClient(client);
  }

  public CircleServiceProxy(ServiceProxyManager manager) {
    super(manager);
    setLastClient(client);
  }


  public void invalidateAllCirclesCache(String companyId) {

    invalidateCacheItems(CacheKeys.getAllCirclesCacheKey(companyId));

  }

  /**
   * Uses the first cached entry when getData() parses to a non-empty list and
   * Utils.moreThanADayOld is false for its time. Otherwise it queries ENABLED circles for the
   * credential's company and caches a non-null result under the same per-company key.
   */
  public List<CircleInfo> getAllCircles() {
    List<CircleInfo> list = null;
    UserCredential cred = getCredential();
    String cacheKey = CacheKeys.getAllCirclesCacheKey(cred.getCompanyId());
    List<CacheItem> items = getCacheResult(cacheKey);
    CacheItem item = null;
    if (items != null) {
      item = items.get(0);
    }
    if (item != null && !Utils.moreThanADayOld(item.getTime())) {
      list = JsonUtil.forJsonString(item.getData(), new TypeReference<List<CircleInfo>>() {
      });
      if (list != null && list.size() != 0)
        return list;
    }
    CircleCriteria c = new CircleCriteria();
    c.setCompanyId(cred.companyId);
    c.setCircleStatus("ENABLED");
    List<CircleInfo> result = client.list(c);
    if (result != null) {
      putSmallStuffInCache(cacheKey, result);
    }
    list = result;
    return list;
  }


  public boolean deregister(String circleId) {
    boolean r;
    if (TextUtils.isEmpty(circleId)) {
      r = false;
      lastStatus = 100002;
    } else {
      r = client.delete(circleId);
    }
    return r;
  }


  /**
   * Circles can appear before their parents in the list, so parent entries are created on demand.
   * Example: R (root), A with parent R, B with parent A gives R:{A}, A:{B}, B:{}, which becomes
   * the tree R→A→B. If several circles have type COMPANY_ROOT, the last one seen becomes the root.
   */
  public boolean loadCircleTree() {
    List<CircleInfo> allCircles = getAllCircles();
    if (allCircles == null || allCircles.size() == 0) {
      logger.warn("Failed to get circles to load.");
      return false;
    }


    CircleInfo companyRoot = null;
    // Create a map of all the parents
    Map<String, NodeChildSet<CircleInfo>> nodeChildMap =
      new HashMap<String, NodeChildSet<CircleInfo>>();


    for (CircleInfo ci : allCircles) {


      // GATEWAY circles are skipped before they are registered as children, so they never enter
      // the tree. Circles listed under a gateway parent are not reached from the root either.
      if (ci.getType().equals("GATEWAY"))
        continue;


      NodeChildSet<CircleInfo> ncs = nodeChildMap.get(ci.getId());
      if (ncs == null) {

        ncs = new NodeChildSet<CircleInfo>();
        ncs.children = new HashSet<CircleInfo>();
        nodeChildMap.put(ci.getId(), ncs);

      }

      if (!TextUtils.isEmpty(ci.getParentCircleId())) {
        // It has a parent
        NodeChildSet<CircleInfo> parent = nodeChildMap.get(ci.getParentCircleId());
        if (parent == null) {
          parent = new NodeChildSet<CircleInfo>();
          parent.children = new HashSet<CircleInfo>();
          nodeChildMap.put(ci.getParentCircleId(), parent);
        }
        parent.children.add(ci);
      }

      if (ci.getType().equals("COMPANY_ROOT")) {
        companyRoot = ci;
      }
    }
    if (companyRoot == null) {
      logger.warn("Failed to find root circle");
    } else {
      Tree<CircleInfo> tree = new Tree<CircleInfo>();
      recursiveAddToTreeFromMap(nodeChildMap, tree, companyRoot, null);
      setCircles(tree);
      return true;
    }
    return false;
  }


  /**
   * Per-node child set; as a HashSet it collapses children that are equal under CircleInfo's
   * equals.
   */
  private class NodeChildSet<T> {
    Set<T> children;
  }


  /**
   * Depth-first: adds the node under its parent, then each of its children. There is no visited
   * set, so the walk assumes the parent links contain no cycle.
   */
  private void recursiveAddToTreeFromMap(Map<String, NodeChildSet<CircleInfo>> map,
                                         Tree<CircleInfo> tree,
                                         CircleInfo nodeToAdd,
                                         CircleInfo parent) {
    tree.add(nodeToAdd, parent);
    NodeChildSet<CircleInfo> ncs = map.get(nodeToAdd.getId());
    if (ncs != null) {
      Set<CircleInfo> children = ncs.children;
      if (children != null) {
        for (CircleInfo node : children) {
          recursiveAddToTreeFromMap(map, tree, node, nodeToAdd);
        }
      }
    }
  }

}
