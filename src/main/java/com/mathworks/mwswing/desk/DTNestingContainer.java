package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SimpleNodeList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds singletons in nested split panes, placed by the paths of their DTNestedLocations. A path
 * is a list of directions (SwingConstants NORTH, SOUTH, EAST, WEST): where the new occupant's path
 * first differs from the paths of the occupants already in a part of the tree, that part is split
 * and the occupant goes on the side its direction names. An occupant whose path ends where theirs
 * do is stacked in a tab with them. In a group frame the group's document container is the fixed
 * centre of the tree, a place with no occupant, at the empty path or the one restoreState found it
 * at; it is never stacked with occupants: one whose path ends at it goes west of it.
 */
class DTNestingContainer extends JPanel implements DTContainer
{
    private static final String SPLIT_TAG = "Split";
    private static final String TABS_TAG = "Tabs";
    private static final String OCCUPANT_TAG = "Occupant";

    private final Desktop fDesktop;
    private DTFrame fFrame;
    private Node fRoot;
    /** The path of each occupant's place: the one it was added with, and steps of later splits. */
    private final Map<DTOccupant, int[]> fPaths = new IdentityHashMap<DTOccupant, int[]>();
    private boolean fMultipleRemove;
    private boolean fRebuilding;
    /** Split proportions from restoreState by the path of the split, kept until such a split exists. */
    private final Map<String, Double> fPendingProportions = new HashMap<String, Double>();
    /** The group frame whose document container is the centre, or null. */
    private DTGroupFrame fGroupFrame;
    private Leaf fCentre;
    private int[] fCentrePath = new int[0];

    /** @param owner the frame that holds this container */
    DTNestingContainer(Desktop desktop, Container owner)
    {
        super(new BorderLayout());
        fDesktop = desktop;
        setName("DTNestingContainer");
        if (owner instanceof DTGroupFrame) {
            fGroupFrame = (DTGroupFrame) owner;
            fRoot = fCentre = new Leaf(null);
            rebuild();
        }
    }

    void setFrame(DTFrame frame)
    {
        fFrame = frame;
        for (DTOccupant occupant : fPaths.keySet()) {
            if (occupant.getLocation() != null) {
                occupant.getLocation().setFrame(frame);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Tree

    private abstract static class Node
    {
        Split iParent;
    }

    private static class Leaf extends Node
    {
        final List<DTOccupant> iOccupants = new ArrayList<DTOccupant>();
        DTOccupant iSelected;
        DTTabbedPane iTabs;

        Leaf(DTOccupant occupant)
        {
            if (occupant != null) {
                iOccupants.add(occupant);
            }
            iSelected = occupant;
        }
    }

    private static class Split extends Node
    {
        Node iFirst;
        Node iSecond;
        final boolean iHorizontal;
        final SplitPane iPane;

        Split(boolean horizontal)
        {
            iHorizontal = horizontal;
            iPane = new SplitPane(horizontal);
        }
    }

    /** Applies a proportion to its divider once it has a size. */
    private static class SplitPane extends JSplitPane
    {
        private double iPending = 0.5;

        SplitPane(boolean horizontal)
        {
            super(horizontal ? HORIZONTAL_SPLIT : VERTICAL_SPLIT);
            setBorder(null);
            setContinuousLayout(true);
            setResizeWeight(0.5);
        }

        void setProportion(double proportion)
        {
            iPending = proportion;
            revalidate();
        }

        double getProportion()
        {
            if (iPending >= 0) {
                return iPending;
            }
            int size = (getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight()) - getDividerSize();
            return size > 0 ? Math.max(0, Math.min(1, getDividerLocation() / (double) size)) : 0.5;
        }

        public void doLayout()
        {
            if (iPending >= 0 && getWidth() > 0 && getHeight() > 0) {
                int size = (getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight()) - getDividerSize();
                setDividerLocation((int) Math.round(iPending * size));
                iPending = -1;
            }
            super.doLayout();
        }
    }

    private static boolean isEdge(int direction)
    {
        return direction == SwingConstants.NORTH || direction == SwingConstants.SOUTH
            || direction == SwingConstants.EAST || direction == SwingConstants.WEST;
    }

    private static boolean isFirstSide(int direction)
    {
        return direction == SwingConstants.NORTH || direction == SwingConstants.WEST;
    }

    private static int opposite(int direction)
    {
        switch (direction) {
        case SwingConstants.NORTH: return SwingConstants.SOUTH;
        case SwingConstants.SOUTH: return SwingConstants.NORTH;
        case SwingConstants.EAST:  return SwingConstants.WEST;
        default:                   return SwingConstants.EAST;
        }
    }

    private static void leaves(Node node, List<Leaf> result)
    {
        if (node instanceof Leaf) {
            result.add((Leaf) node);
        } else if (node != null) {
            leaves(((Split) node).iFirst, result);
            leaves(((Split) node).iSecond, result);
        }
    }

    private Leaf leafOf(DTOccupant occupant)
    {
        List<Leaf> leaves = new ArrayList<Leaf>();
        leaves(fRoot, leaves);
        for (Leaf leaf : leaves) {
            if (leaf.iOccupants.contains(occupant)) {
                return leaf;
            }
        }
        return null;
    }

    /** @return the longest path that the paths of all occupants under the node start with */
    private int[] prefixOf(Node node)
    {
        int[] prefix = null;
        for (Node n = fCentre; n != null; n = n.iParent) {
            if (n == node) {
                prefix = fCentrePath;
            }
        }
        for (DTOccupant occupant : occupantsUnder(node)) {
            int[] path = fPaths.get(occupant);
            if (prefix == null) {
                prefix = path;
            } else {
                int n = 0;
                while (n < prefix.length && n < path.length && prefix[n] == path[n]) {
                    n++;
                }
                prefix = Arrays.copyOf(prefix, n);
            }
        }
        return prefix == null ? new int[0] : prefix;
    }

    private List<DTOccupant> occupantsUnder(Node node)
    {
        List<Leaf> leaves = new ArrayList<Leaf>();
        leaves(node, leaves);
        List<DTOccupant> result = new ArrayList<DTOccupant>();
        for (Leaf leaf : leaves) {
            result.addAll(leaf.iOccupants);
        }
        return result;
    }

    private void insert(Node node, int[] path, DTOccupant occupant)
    {
        int[] prefix = prefixOf(node);
        int j = 0;
        while (j < path.length && j < prefix.length && path[j] == prefix[j]) {
            j++;
        }
        if (node instanceof Split && j == prefix.length && j < path.length && isEdge(path[j])) {
            Split split = (Split) node;
            boolean horizontal = path[j] == SwingConstants.EAST || path[j] == SwingConstants.WEST;
            if (horizontal == split.iHorizontal) {
                insert(isFirstSide(path[j]) ? split.iFirst : split.iSecond, path, occupant);
                return;
            }
        }
        int direction;
        if (j < path.length && isEdge(path[j])) {
            direction = path[j];
        } else if (j == path.length && j < prefix.length && isEdge(prefix[j])) {
            direction = opposite(prefix[j]);
        } else {
            List<Leaf> leaves = new ArrayList<Leaf>();
            leaves(node, leaves);
            leaves.remove(fCentre);
            if (!leaves.isEmpty()) {
                leaves.get(0).iOccupants.add(occupant);
                leaves.get(0).iSelected = occupant;
                return;
            }
            direction = SwingConstants.WEST;
        }
        if (j == prefix.length || prefix[j] != opposite(direction)) {
            insertStep(node, j, opposite(direction));
        }
        Leaf leaf = new Leaf(occupant);
        Split split = new Split(direction == SwingConstants.EAST || direction == SwingConstants.WEST);
        replace(node, split);
        split.iFirst = isFirstSide(direction) ? leaf : node;
        split.iSecond = isFirstSide(direction) ? node : leaf;
        leaf.iParent = split;
        node.iParent = split;
    }

    /**
     * The places under a node that a new split goes around are on its other side: the step to it
     * is put in their paths, and in those of their nested locations, at the split's depth.
     */
    private void insertStep(Node node, int index, int direction)
    {
        for (Node n = fCentre; n != null; n = n.iParent) {
            if (n == node) {
                fCentrePath = withStep(fCentrePath, index, direction);
            }
        }
        for (DTOccupant occupant : occupantsUnder(node)) {
            int[] path = withStep(fPaths.get(occupant), index, direction);
            fPaths.put(occupant, path);
            if (occupant.getLocation() instanceof DTNestedLocation) {
                ((DTNestedLocation) occupant.getLocation()).setPath(path);
            }
        }
    }

    private static int[] withStep(int[] path, int index, int direction)
    {
        int[] result = new int[path.length + 1];
        System.arraycopy(path, 0, result, 0, index);
        result[index] = direction;
        System.arraycopy(path, index, result, index + 1, path.length - index);
        return result;
    }

    /** Puts a node in another's place in the tree. */
    private void replace(Node old, Node node)
    {
        Split parent = old.iParent;
        node.iParent = parent;
        if (parent == null) {
            fRoot = node;
        } else if (parent.iFirst == old) {
            parent.iFirst = node;
        } else {
            parent.iSecond = node;
        }
    }

    /** Rebuilds the components from the tree; each split that stands keeps its proportion. */
    private void rebuild()
    {
        applyProportions(fRoot, new int[0]);
        fRebuilding = true;
        removeAll();
        if (fRoot != null) {
            add(build(fRoot), BorderLayout.CENTER);
        }
        fRebuilding = false;
        revalidate();
        repaint();
    }

    private Component build(Node node)
    {
        if (node instanceof Split) {
            Split split = (Split) node;
            split.iPane.setLeftComponent(null);
            split.iPane.setRightComponent(null);
            split.iPane.setLeftComponent(build(split.iFirst));
            split.iPane.setRightComponent(build(split.iSecond));
            return split.iPane;
        }
        final Leaf leaf = (Leaf) node;
        if (leaf == fCentre) {
            return fGroupFrame.getDocumentContainer();
        }
        if (leaf.iOccupants.size() == 1) {
            leaf.iTabs = null;
            return frameOf(leaf.iOccupants.get(0));
        }
        if (leaf.iTabs == null) {
            leaf.iTabs = new DTTabbedPane();
            leaf.iTabs.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e)
                {
                    int index = leaf.iTabs == null ? -1 : leaf.iTabs.getSelectedIndex();
                    if (!fRebuilding && index >= 0 && index < leaf.iOccupants.size()) {
                        leaf.iSelected = leaf.iOccupants.get(index);
                        leaf.iSelected.setSelected(true);
                    }
                }
            });
        }
        leaf.iTabs.removeAll();
        for (DTOccupant occupant : leaf.iOccupants) {
            leaf.iTabs.addTab(occupant.getShortTitle(), occupant.getSmallIcon(), frameOf(occupant));
        }
        leaf.iTabs.setSelectedIndex(Math.max(0, leaf.iOccupants.indexOf(leaf.iSelected)));
        return leaf.iTabs;
    }

    private static Component frameOf(DTOccupant occupant)
    {
        Component frame = occupant.getInternalFrame();
        frame.setVisible(true);
        return frame;
    }

    // -----------------------------------------------------------------------
    // DTContainer

    /**
     * Adds the occupant at its nested location's path. An edge location, which no border container
     * took, means its last nested place, or else the edge's side; any other means an empty path.
     */
    public void add(DTOccupant occupant, DTLocation location)
    {
        if (location instanceof DTBorderLocation) {
            int edge = location.getEdge();
            location = occupant.getLastNestedLocation() != null ? occupant.getLastNestedLocation()
                : new DTNestedLocation(isEdge(edge) ? new int[] {edge} : new int[0]);
        }
        DTNestedLocation nested = location instanceof DTNestedLocation
            ? (DTNestedLocation) location : new DTNestedLocation();
        int[] path = new int[nested.getPathLength()];
        for (int i = 0; i < path.length; i++) {
            path[i] = nested.getDirection(i);
        }
        fPaths.put(occupant, path);
        if (fRoot == null) {
            fRoot = new Leaf(occupant);
        } else {
            insert(fRoot, path, occupant);
        }
        nested.setFrame(fFrame);
        nested.setContainer(this);
        occupant.setLocation(nested);
        rebuild();
    }

    /** Removes the occupant; an emptied place gives its room to the other side of its split. */
    public void remove(DTOccupant occupant)
    {
        Leaf leaf = leafOf(occupant);
        if (leaf != null) {
            leaf.iOccupants.remove(occupant);
            if (leaf.iSelected == occupant) {
                leaf.iSelected = leaf.iOccupants.isEmpty() ? null : leaf.iOccupants.get(0);
            }
            if (leaf.iOccupants.isEmpty()) {
                Split parent = leaf.iParent;
                if (parent == null) {
                    fRoot = null;
                } else {
                    replace(parent, parent.iFirst == leaf ? parent.iSecond : parent.iFirst);
                }
            }
        }
        fPaths.remove(occupant);
        if (!fMultipleRemove) {
            rebuild();
        }
        if (occupant.getLocation() != null) {
            occupant.getLocation().setContainer(null);
        }
        occupant.setLocation(null);
    }

    /** Defers the relayout of several removals until endMultipleRemove. */
    void beginMultipleRemove()
    {
        fMultipleRemove = true;
    }

    void endMultipleRemove()
    {
        fMultipleRemove = false;
        rebuild();
    }

    public DTSelectable getNext(DTSelectable selectable, boolean inPane)
    {
        return neighbour(occupantsUnder(fRoot), selectable, 1);
    }

    public DTSelectable getPrevious(DTSelectable selectable, boolean inPane)
    {
        return neighbour(occupantsUnder(fRoot), selectable, -1);
    }

    /**
     * @return the item after (step 1) or before (step -1) the given one in the list, or null; from
     * null, the first or the last
     */
    static DTSelectable neighbour(List<? extends DTSelectable> list, DTSelectable from, int step)
    {
        int i = (from == null && step < 0 ? list.size() : list.indexOf(from)) + step;
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    public void replaceChild(Component oldChild, Component newChild)
    {
        rebuild();
    }

    /** Shows the occupant's tab. */
    public void toFront(DTOccupant occupant, Scope scope)
    {
        Leaf leaf = leafOf(occupant);
        if (leaf != null && leaf.iSelected != occupant) {
            leaf.iSelected = occupant;
            if (leaf.iTabs != null) {
                fRebuilding = true;
                leaf.iTabs.setSelectedIndex(leaf.iOccupants.indexOf(occupant));
                fRebuilding = false;
            }
        }
    }

    public boolean canMoveWithKeys(DTOccupant occupant)
    {
        return false;
    }

    public void startKeyMove(DTOccupant occupant)
    {
    }

    public boolean canResizeWithKeys(DTOccupant occupant)
    {
        return false;
    }

    public void startKeyResize(DTOccupant occupant)
    {
    }

    // -----------------------------------------------------------------------
    // State: the split tree with its proportions, and the short titles of the occupants

    /** A split (with two children) or, when iOccupants is set, a place with tabs. */
    private static class StateNode
    {
        boolean iHorizontal;
        double iProportion;
        StateNode iFirst;
        StateNode iSecond;
        List<String> iOccupants;
        final List<Boolean> iIsGroup = new ArrayList<Boolean>();
        int iSelected;
    }

    /** @param withOccupants whether to record the occupants' titles, not only the splits */
    Object getState(boolean withOccupants)
    {
        return fRoot == null ? null : stateOf(fRoot, withOccupants);
    }

    private StateNode stateOf(Node node, boolean withOccupants)
    {
        StateNode state = new StateNode();
        if (node instanceof Split) {
            Split split = (Split) node;
            state.iHorizontal = split.iHorizontal;
            state.iProportion = split.iPane.getProportion();
            state.iFirst = stateOf(split.iFirst, withOccupants);
            state.iSecond = stateOf(split.iSecond, withOccupants);
        } else {
            Leaf leaf = (Leaf) node;
            state.iOccupants = new ArrayList<String>();
            if (withOccupants) {
                for (DTOccupant occupant : leaf.iOccupants) {
                    state.iOccupants.add(occupant.getShortTitle());
                    state.iIsGroup.add(occupant instanceof DTGroup);
                }
            }
            state.iSelected = Math.max(0, leaf.iOccupants.indexOf(leaf.iSelected));
        }
        return state;
    }

    /**
     * Shows the recorded occupants that are not showing, at the paths of their places, and selects
     * the recorded tabs. The split proportions apply to the splits at the recorded paths, now or
     * once such splits exist. In a group frame the place with no occupants gives the centre's path
     * first.
     */
    void restoreState(Object stateObject)
    {
        fPendingProportions.clear();
        restore((StateNode) stateObject, new int[0], false);
        restore((StateNode) stateObject, new int[0], true);
        rebuild();
    }

    /** @param show false to take the centre's path only, true to show the occupants */
    private void restore(StateNode state, int[] path, boolean show)
    {
        if (state.iOccupants == null) {
            fPendingProportions.put(Arrays.toString(path), state.iProportion);
            int[] first = Arrays.copyOf(path, path.length + 1);
            int[] second = first.clone();
            first[path.length] = state.iHorizontal ? SwingConstants.WEST : SwingConstants.NORTH;
            second[path.length] = state.iHorizontal ? SwingConstants.EAST : SwingConstants.SOUTH;
            restore(state.iFirst, first, show);
            restore(state.iSecond, second, show);
            return;
        }
        if (!show) {
            if (fCentre != null && state.iOccupants.isEmpty()) {
                fCentrePath = path;
            }
            return;
        }
        DTOccupant selected = null;
        for (int i = 0; i < state.iOccupants.size(); i++) {
            String title = state.iOccupants.get(i);
            DTOccupant occupant = state.iIsGroup.get(i) ? fDesktop.getGroup(title) : fDesktop.getDTClient(title);
            if (occupant instanceof DTGroup && occupant.getLocation() == null) {
                fDesktop.setGroupShowing((DTGroup) occupant, true, new DTNestedLocation(path), false);
            } else if (occupant != null && occupant.getLocation() == null) {
                fDesktop.setClientShowing((DTClient) occupant, true, new DTNestedLocation(path), false);
            }
            if (i == state.iSelected) {
                selected = occupant;
            }
        }
        if (selected != null && leafOf(selected) != null) {
            toFront(selected, Scope.NEST);
        }
    }

    private void applyProportions(Node node, int[] path)
    {
        if (node instanceof Split) {
            Split split = (Split) node;
            Double proportion = fPendingProportions.remove(Arrays.toString(path));
            split.iPane.setProportion(proportion != null ? proportion : split.iPane.getProportion());
            int[] first = Arrays.copyOf(path, path.length + 1);
            int[] second = first.clone();
            first[path.length] = split.iHorizontal ? SwingConstants.WEST : SwingConstants.NORTH;
            second[path.length] = split.iHorizontal ? SwingConstants.EAST : SwingConstants.SOUTH;
            applyProportions(split.iFirst, first);
            applyProportions(split.iSecond, second);
        }
    }

    /**
     * @return &lt;Split&gt; holding the tree, or null for an empty state. A split is a
     * &lt;Split Orientation="horizontal|vertical" Proportion&gt; with two child nodes; a place is
     * a &lt;Tabs Selected&gt; with an &lt;Occupant Title [Type="group"]&gt; per occupant. A tree that is a single
     * place is wrapped in a &lt;Split&gt; without Orientation.
     */
    static Element stateToXML(Object stateObject, Document document)
    {
        StateNode state = (StateNode) stateObject;
        if (state == null) {
            return null;
        }
        Element element = toXML(state, document);
        if (state.iOccupants != null) {
            Element wrapper = document.createElement(SPLIT_TAG);
            wrapper.appendChild(element);
            element = wrapper;
        }
        return element;
    }

    private static Element toXML(StateNode state, Document document)
    {
        Element element;
        if (state.iOccupants == null) {
            element = document.createElement(SPLIT_TAG);
            element.setAttribute("Orientation", state.iHorizontal ? "horizontal" : "vertical");
            element.setAttribute("Proportion", Double.toString(state.iProportion));
            element.appendChild(toXML(state.iFirst, document));
            element.appendChild(toXML(state.iSecond, document));
        } else {
            element = document.createElement(TABS_TAG);
            element.setAttribute("Selected", Integer.toString(state.iSelected));
            for (int i = 0; i < state.iOccupants.size(); i++) {
                Element occupant = document.createElement(OCCUPANT_TAG);
                occupant.setAttribute("Title", state.iOccupants.get(i));
                if (state.iIsGroup.get(i)) {
                    occupant.setAttribute("Type", "group");
                }
                element.appendChild(occupant);
            }
        }
        return element;
    }

    static Object stateFromXML(SimpleElement element) throws DataFormatException
    {
        try {
            return fromXML(element);
        } catch (NumberFormatException e) {
            throw new DataFormatException("Invalid Split: " + e.getMessage());
        }
    }

    private static StateNode fromXML(SimpleElement element) throws DataFormatException
    {
        List<SimpleElement> children = new ArrayList<SimpleElement>();
        SimpleNodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof SimpleElement) {
                children.add(nodes.item(i));
            }
        }
        StateNode state = new StateNode();
        if (TABS_TAG.equals(element.getTagName())) {
            state.iOccupants = new ArrayList<String>();
            for (SimpleElement child : children) {
                if (OCCUPANT_TAG.equals(child.getTagName())) {
                    state.iOccupants.add(child.getAttribute("Title"));
                    state.iIsGroup.add("group".equalsIgnoreCase(child.getAttribute("Type")));
                }
            }
            String selected = element.getAttribute("Selected");
            state.iSelected = selected == null || selected.length() == 0 ? 0 : Integer.parseInt(selected);
            return state;
        }
        if (!SPLIT_TAG.equals(element.getTagName())) {
            throw new DataFormatException("Unexpected " + element.getTagName() + " in Split");
        }
        String orientation = element.getAttribute("Orientation");
        if ((orientation == null || orientation.length() == 0) && children.size() == 1) {
            return fromXML(children.get(0));
        }
        if (children.size() != 2) {
            throw new DataFormatException("A Split needs two parts, not " + children.size());
        }
        state.iHorizontal = "horizontal".equalsIgnoreCase(orientation);
        String proportion = element.getAttribute("Proportion");
        state.iProportion = proportion == null || proportion.length() == 0 ? 0.5 : Double.parseDouble(proportion);
        state.iFirst = fromXML(children.get(0));
        state.iSecond = fromXML(children.get(1));
        return state;
    }
}
