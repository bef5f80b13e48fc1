/*
 * Turns a tree of wire nodes into a tree of containers under one root view. build handles a single
 * node: "object" nodes expand to a named class node, "texttemplate" registers a template on the
 * root, "platform" and "dropdownitem" are skipped, and any other name creates a view, attaches it
 * to its parent, loads its attributes and recurses into its children. buildObjectList walks the
 * children of a class node the same way, with nested objects recursing back into it or into build.
 * A parent that is a NodeConsumer takes nodes raw instead of getting built children. Pager
 * subtrees have their parameters substituted in place before the pager loads.
 */
package app.nodes;

import app.googlemap.GoogleMapContainer;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.ListPanel;
import com.obsavio.android.container.NodeConsumer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.WirePager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.template.TextTemplate;

import app.core.ApplicationContext;
import app.util2.Logger;
import app.wire.WireFragment;

import java.util.HashMap;
import java.util.Map;

public class NodeUtil {
	/**
	 * Attribute key whose value, once expanded, must name a data source the root knows.
	 */
	private static final Object datasourceKey = "datasource";

	/**
	 * Returns the container made for node, the root itself for "main", or null when the node
	 * produces no container (null node, objects, templates, skipped tags, or a NodeConsumer
	 * parent).
	 */
	public static WireContainer build(final RuntimeManager runtime,final RootView root, final WireContainer parent, final WireNode node, final Map<String, String> params) throws WireException {
		WireContainer container = null;

		try {
			//sanity check
			if (node == null) {
				Logger.warnFormat("NodeUtil", "Null wire node!  This probably isn't right.  Params: %s", params);
				return null;
			}


			if (node.getName().equalsIgnoreCase("object")) {
				if (parent instanceof NodeConsumer) {
					((NodeConsumer)parent).addNode(node);
				} else {
					for (String key : node.getAttributes().keySet()) {
						String value = node.getAttributes().get(key);
						// Only values containing '[' are expanded, and the node's own attribute
						// map is rewritten, so these expanded attributes become the parameters for
						// the class build below.
						if (value.contains("[")) {
							String newValue = root.getPropertyManager().expandTags(value, parent, params);
							node.putAttribute(key, newValue);
						}
					}

					String className = node.getAttributes().get("class");
					if (className == null) {
						throw new WireException("The 'class' attribute is required for 'object' tags: (invalid tag: " +node+").");
					}
					WireNode classNode = runtime.getWireParser().findClassNode(className);
					// If no class node matches, buildObjectList gets null, logs a warning and
					// builds nothing.
					NodeUtil.buildObjectList(runtime, root, parent, classNode, node.getAttributes());
				}
			} else if (node.getName().equalsIgnoreCase("texttemplate")) {
				//this is not a 'layout' element.  It is defining a new template.  Do that and then exit.
				TextTemplate template = new TextTemplate();
				template.setTitle(node.getAttributes().get("name"));
				template.setBody(node.getText());
				root.addTemplate(template);
			} else if (node.getName().equalsIgnoreCase("platform")) {
				return null;
			} else if (node.getName().equalsIgnoreCase("dropdownitem")) {
				return null;
			} else {
				if (parent instanceof NodeConsumer) {
					((NodeConsumer)parent).addNode(node);
				} else {
					try {
						// "main" reuses the root instead of creating a view, so its children are
						// built straight into the root.
						if (node.getName().equalsIgnoreCase("main")) {
							container = root;
						} else {
							container = runtime.getLayoutBuilder().createView(node.getName(), node.getAttributes(), params);
						}

						// An include container built under an include root keeps its own root view
						// untouched.
						if (root instanceof IncludeContainer && container instanceof IncludeContainer) {
							//do nothing -- don't touch the root at all
						} else {
							//attach the container to the root view
							container.setRootView(root);
						}
						container.setWireNode(node);
						// Each container gets a fresh request code as its id, which is also stored
						// as the node's level.
						container.setId(ApplicationContext.getInstance().nextRequestCode());
						container.getWireNode().setLevel(container.getId());

						//the datasource attribute must resolve to a data source known to the root
						if (node.getAttributes().containsKey(datasourceKey)) {
							// Expanded against the new container and the node's own attributes,
							// not the outer params.
							String dsName = root.getPropertyManager().expandTags(node.getAttributes().get(datasourceKey), container, node.getAttributes());
							if (root.getDataSourceByName(dsName) == null) {
								((WireFragment) WireFragment.getCurrentFragment()).setErrorState(true);
								throw new WireException("Invalid datasource attribute '" + node.getAttributes().get(datasourceKey)+"' for tag with name '"+node.getName()+"'.");
							}
						}
					} catch (WireException ex) {
						// WireExceptions pass through unchanged; any other failure is logged and
						// wrapped with its message only.
						throw ex;
					} catch (Exception ex) {
						String msg = "An error was encountered building a container from a WireNode: " + ex.getMessage();
						Logger.errorWithThrowable("NodeUtil", ex, msg);
						throw new WireException(msg);
					}

					// The root is never added as a child of the parent; only new containers are
					// linked in.
					if (container != root) {
						parent.addChild2(container);
						if (!(root instanceof IncludeContainer && container instanceof IncludeContainer)) {
							container.setRootView(root);
						}
						container.setParent(parent);

						try {

							//apply the params to the pager's whole subtree
							if (container instanceof WirePager) {
								// Pager children are not built by the loop below, so parameters
								// are substituted throughout their subtree here, before
								// loadAttributes runs.
								WireNode[] subNodes = node.getChildren();
								for (WireNode subNode : subNodes) {
									applyParams(subNode, params);
								}
							}

							container.loadAttributes();
						} catch (Exception ex) {
							String errorMsg = "An error was encountered while a container '" + container.getName() +
									"' was building itself: " + ex.getMessage();
							Logger.errorWithThrowable("NodeUtil", ex, errorMsg);
							throw new WireException(errorMsg, ex);
						}

					} else if (!(container instanceof IncludeContainer)) {
						// For "main" this undoes the root view set on the root itself a few lines
						// above.
						container.setRootView(null);
					}


					//children are built here unless the container is a pager other than a list panel
					if (!(container instanceof WirePager) || (container instanceof ListPanel)) {
						// Each child is built with this container as parent and the same params.
						for (WireNode subNode : node.getChildren()) {
							build(runtime, root, container, subNode, params);
						}
					}
				}
			}

			return container;
		} catch (Throwable e) {
			// The caught throwable is rethrown as is, checked exceptions included, with no
			// wrapping.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns the last container created directly from a child of node, or null if there was none;
	 * containers made through nested objects are not returned.
	 */
	public static WireContainer buildObjectList(final RuntimeManager runtime, final RootView root, final WireContainer parent, WireNode node, final Map<String, String> params) throws WireException {
		WireContainer container = null;

		//sanity check
		if (node == null) {
			Logger.warn("NodeUtil", "Tried to build an object node list with a null CLASS node. (parent: "+parent.getName()+").");
			return null;
		}

		for (WireNode kidNode : node.getChildren()) {
			if (kidNode.getName().equalsIgnoreCase("object")) {
				// The object's attributes are expanded against the root into a new map, which then
				// serves as the params for the nested class, so values pass down one level at a
				// time.
				Map<String, String> classAttrs = resolveParams(kidNode.getAttributes(), root, params);
				String className = classAttrs.get("class");
				if (className != null) {
					WireNode classNode = runtime.getWireParser().findClassNode(className);
					if (classNode != null) {
						// A found "class" node recurses here with the object's attributes as
						// params; any other found node is built by build with the outer params.
						if ("class".equalsIgnoreCase(classNode.getName())) {
							node = runtime.getWireParser().findClassNode(className);
							NodeUtil.buildObjectList(runtime, root, parent, node, classAttrs);
						} else {
							NodeUtil.build(runtime, root, parent, classNode, params);
						}
					}
				} else {
					// A missing class here is only logged, whereas build throws for the same case.
					Logger.errorFormat("NodeUtil", "The `class` attribute is required for objects: %s", kidNode);
				}
			} else if (parent instanceof NodeConsumer && !(parent instanceof GoogleMapContainer)) {
				((NodeConsumer) parent).addNode(kidNode);
			} else {
				try {
					// Unlike build, there is no "main" case, no include check and no datasource
					// check.
					container = runtime.getLayoutBuilder().createView(kidNode.getName(), kidNode.getAttributes(), params);
					container.setRootView(root);
					container.setWireNode(kidNode);
					container.setId(ApplicationContext.getInstance().nextRequestCode());
				} catch (Exception ex) {
					String msg = "An error was encountered building a container from a WireNode: " + ex.getMessage();
					Logger.errorWithThrowable("NodeUtil", ex, msg);
					throw new WireException(msg);
				}

				parent.addChild2(container);
				container.setParent(parent);

				try {
					if (container instanceof WirePager) {
						WireNode[] subNodes = kidNode.getChildren();
						for (WireNode subNode : subNodes) {
							applyParams(subNode, params);
						}
					}
					container.loadAttributes();
				} catch (Exception ex) {
					String errorMsg = "An error was encountered while a container '" + container.getName() +
							"' was building itself: " + ex.getMessage();
					Logger.errorWithThrowable("NodeUtil", ex, errorMsg);
					// The cause is not attached here, unlike the matching wrap in build.
					throw new WireException(errorMsg);
				}

				if (!(container instanceof WirePager) || (container instanceof ListPanel)) {
					for (WireNode subNode : kidNode.getChildren()) {
						// Each child's attributes are substituted before build runs, since build
						// itself applies no params to plain children.
						Map<String, String> theStrings = ParamResolver.substituteAll(subNode.getAttributes(), params);
						subNode.setAttributes(theStrings);

						build(runtime, root, container, subNode, params);
					}
				}
			}
		}
		return container;
	}

	/**
	 * Expands every value against the root into a new map, leaving attrs unchanged.
	 */
	private static Map<String, String> resolveParams(Map<String, String> attrs, final RootView root, final Map<String, String> params) {
		Map<String, String> result = new HashMap<>();
		for (String key : attrs.keySet()) {
			String value = attrs.get(key);
			value = root.getPropertyManager().expandTags(value, root, params);
			result.put(key, value);
		}
		return result;
	}

	/**
	 * Replaces all instances of params specified in the attribute values in the node.  Recursive over children.
	 */
	private static void applyParams(WireNode node, Map<String, String> params) {
		// Replaces the node's attribute map with a substituted copy, then does the same for every
		// descendant.
		Map<String, String> theStrings = ParamResolver.substituteAll(node.getAttributes(), params);
		node.setAttributes(theStrings);

		for (WireNode kids : node.getChildren()) {
			applyParams(kids, params);
		}
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets T be inferred as an unchecked type at the call site, so the
		// compiler asks for no throws clause.
		throw (T) thrown;
	}

}
