/*
 * Walks a chain of ConstraintWidget objects along one orientation, starting at head, and records
 * its ends, its first and last non-GONE widgets, and its MATCH_CONSTRAINT widgets with their
 * weight totals. apply runs the walk once, and the getters only return what it stored, so they are
 * meaningful only after apply. During the walk each widget's z0 entry is linked to the next walked
 * widget, and each counted match widget's y0 entry is linked to the next one.
 */
package unnamed;

import android.view.View;

import androidx.constraintlayout.solver.widgets.ConstraintAnchor;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

public class ConstraintChain {

    public ArrayList<ConstraintWidget> matchList;

    public ConstraintWidget head;


    public ConstraintWidget firstWidget;


    public ConstraintWidget lastWidget;


    public ConstraintWidget firstVisible;


    public ConstraintWidget lastVisible;


    public ConstraintWidget firstMatch;


    public ConstraintWidget lastMatch;


    public float totalWeight = 0f;


    public boolean hasNegativeWeight;


    public boolean hasPositiveWeight;


    public boolean hasMixedWeights;


    public int matchCount;


    public int visibleCount;


    public int orientation;


    public boolean computed;


    public boolean isRtl = false;

    public ConstraintChain(ConstraintWidget widget, int orientation, boolean isRtl) {
        head = widget;
        this.orientation = orientation;
        this.isRtl = isRtl;
    }

    /**
     * True only for a widget that is not GONE, has MATCH_CONSTRAINT behaviour in this orientation
     * and has a g value of 0 or 3. computeChain also counts a g value of 2 as a match, but leaves
     * such widgets out of matchList and the weight-sign flags.
     */
    public static boolean isMatchConstrained(ConstraintWidget widget, int orientation) {
        if (widget.T() != View.GONE &&
                widget.E[orientation] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
            if (widget.g[orientation] == 0 ||
                    widget.g[orientation] == 3) {
                return true;
            }
        }
        return false;
    }

    private void computeChain() {
        // Anchor indices come in pairs per orientation: orientation 0 reads C[0] and C[1], and
        // orientation 1 reads C[2] and C[3].
        final int offset = orientation * 2;
        ConstraintWidget widget = head;
        ConstraintWidget previous = head;
        boolean done = false;
        while (!done) {
            visibleCount++;
            // Both link slots are cleared first, so the widget that ends the walk, and the last
            // match widget, keep null there.
            widget.z0[orientation] = null;
            widget.y0[orientation] = null;
            if (widget.T() != View.GONE) {
                if (firstVisible == null) {
                    firstVisible = widget;
                }
                lastVisible = widget;
                if (widget.E[orientation] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                    int constraintDefault = widget.g[orientation];
                    final boolean isMatchConstraint = (
                            constraintDefault == 0
                                    || constraintDefault == 3
                                    || constraintDefault == 2);
                    if (isMatchConstraint) {
                        matchCount++;
                        float weight = widget.x0[orientation];
                        // Only positive weights enter totalWeight. For two match widgets with g
                        // value 0 and weights -1 and 2, the total is 2, both sign flags become
                        // true and hasMixedWeights is set.
                        if (weight > 0) {
                            totalWeight += widget.x0[orientation];
                        }
                        if (isMatchConstrained(widget, orientation)) {
                            // A weight of exactly 0 falls into the else branch and counts as
                            // positive.
                            if (weight < 0) {
                                hasNegativeWeight = true;
                            } else {
                                hasPositiveWeight = true;
                            }
                            if (matchList == null) {
                                matchList = new ArrayList<>();
                            }

                            matchList.add(widget);
                        }
                        if (firstMatch == null) {
                            firstMatch = widget;
                        }
                        if (lastMatch != null) {
                            lastMatch.y0[orientation] = widget;
                        }
                        lastMatch = widget;
                    }
                }
            }
            if (previous != widget) {
                previous.z0[orientation] = widget;
            }
            previous = widget;
            // The walk advances only when the neighbour reached through C[offset + 1] points back
            // to this widget through its own C[offset]; a one-way link ends the chain here.
            ConstraintAnchor next = widget.C[offset + 1].d;
            if (next != null) {
                ConstraintWidget nextWidget = next.b;
                if (nextWidget.C[offset].d != null && nextWidget.C[offset].d.b == widget) {
                    widget = nextWidget;
                } else {
                    widget = null;
                }
            } else {
                widget = null;
            }
            // At the end, widget is reset to the last walked widget, so lastWidget is never null.
            if (widget == null) {
                widget = previous;
                done = true;
            }
        }
        lastWidget = widget;
        // For a horizontal chain in a right-to-left layout, the first widget is the far end of the
        // walk rather than head.
        if ((orientation == 0) && isRtl) {
            firstWidget = lastWidget;
        } else {
            firstWidget = head;
        }
        hasMixedWeights = hasPositiveWeight && hasNegativeWeight;
    }

    public ConstraintWidget getHead() {
        return head;
    }

    public ConstraintWidget getFirstMatch() {
        return firstMatch;
    }

    public ConstraintWidget getFirstVisible() {
        return firstVisible;
    }

    public ConstraintWidget getFirstWidget() {
        return firstWidget;
    }

    public ConstraintWidget getLastWidget() {
        return lastWidget;
    }

    public ConstraintWidget getLastMatch() {
        return lastMatch;
    }

    public ConstraintWidget getLastVisible() {
        return lastVisible;
    }

    public float getTotalWeight() {
        return totalWeight;
    }

    public void apply() {
        // computeChain only adds to its counters and never resets them, so the computed flag keeps
        // a second call from counting the chain twice.
        if (!computed) {
            computeChain();
        }
        computed = true;
    }

}
