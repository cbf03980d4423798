/*
 * Chooses which ActivityRule, if any, shapes the enter and exit states, using either labeled
 * signal items or the place set of a visit result. Enter and exit are tracked separately through
 * activeEnterRule and activeExitRule. Each call first drops the active rule and restores the state
 * from StateController's snapshot when that rule no longer matches the input. It then applies the
 * first registered rule that does match. Enter states are adjusted with adjustConfig and exit
 * states with buildVisitConfig.
 */
package com.nornera.android.location.private_;

import android.content.Context;

import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.log.LogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ActivityRuleRouter
{
    private static final String TAG = LogFactory.getTag(ActivityRuleRouter.class);

    /**
     * Searched in registration order, so an earlier rule wins when several match.
     */
    List<ActivityRule> strategies;
    /**
     * Rule last applied to the enter state; null at first and after each reset.
     */
    ActivityRule activeEnterRule;
    ActivityRule activeExitRule;

    public ActivityRuleRouter(Context context, PlaceStore placeStore)
    {
        CoreSdk.init(context);
        strategies = new ArrayList<>();
        registerRules(placeStore);
        activeEnterRule = null;
        activeExitRule = null;
    }

    public EnterState enterState(EnterState state, Collection<LabeledItem> items)
    {
        // The reset must come before the lookup: if the old rule is stale and no rule matches, the
        // caller gets the snapshot state rather than one still shaped by the old rule.
        if (isEnterRuleStale(items, null))
        {
            state = resetEnterState();
        }
        // Example: with HomeWorkPlaceRule active and items that match only ShoppingPlaceRule, the
        // state is reset above, then ShoppingPlaceRule becomes active and adjusts that reset
        // state.
        ActivityRule rule = findRuleBySignals(items);
        if (rule != null)
        {
            activeEnterRule = rule;
            state = rule.adjustConfig(state);
        }
        return state;
    }

    public ExitState exitState(ExitState state, Collection<LabeledItem> items)
    {
        if (isExitRuleStale(items, null))
        {
            state = resetExitState();
        }
        // Mirrors enterState, but keeps its own active rule and builds the state with
        // buildVisitConfig.
        ActivityRule rule = findRuleBySignals(items);
        if (rule != null)
        {
            activeExitRule = rule;
            state = rule.buildVisitConfig(state);
        }
        return state;
    }

    public EnterState enterByEvent(EnterState state, VisitResult visitResult)
    {
        // An "exit" visit resets the enter state only when a rule had been applied; with no active
        // rule the given state comes back untouched.
        if ("exit".equals(visitResult.getEventType()))
        {
            if (activeEnterRule != null)
            {
                state = resetEnterState();
            }
        } else
        {
            if (isEnterRuleStale(null, visitResult.getPlaceSet()))
            {
                state = resetEnterState();
            }
            ActivityRule rule = findRuleByPlaces(visitResult.getPlaceSet());
            if (rule != null)
            {
                activeEnterRule = rule;
                state = rule.adjustConfig(state);
            }
        }
        return state;
    }

    public ExitState exitByEvent(ExitState state, VisitResult visitResult)
    {
        // Same flow as enterByEvent, applied to the exit side and its own active rule.
        if ("exit".equals(visitResult.getEventType()))
        {
            if (activeExitRule != null)
            {
                state = resetExitState();
            }
        } else
        {
            if (isExitRuleStale(null, visitResult.getPlaceSet()))
            {
                state = resetExitState();
            }
            ActivityRule rule = findRuleByPlaces(visitResult.getPlaceSet());
            if (rule != null)
            {
                activeExitRule = rule;
                state = rule.buildVisitConfig(state);
            }
        }
        return state;
    }

    private ActivityRule findRuleBySignals(Collection<LabeledItem> items)
    {
        for (ActivityRule rule : strategies)
        {
            if (rule.matchesLabeledItems(items))
            {
                return rule;
            }
        }
        return null;
    }

    private ActivityRule findRuleByPlaces(Set<Place> places)
    {
        for (ActivityRule rule : strategies)
        {
            if (rule.matchesPlaces(places))
            {
                return rule;
            }
        }
        return null;
    }

    /**
     * True only when a rule is active and it matches neither the items nor the places; with no
     * active rule nothing is stale.
     */
    private boolean isEnterRuleStale(Collection<LabeledItem> signalItems, Set<Place> placeItems)
    {
        return activeEnterRule != null
                && !(activeEnterRule.matchesLabeledItems(signalItems) || activeEnterRule.matchesPlaces(placeItems));
    }

    private boolean isExitRuleStale(Collection<LabeledItem> signalItems, Set<Place> placeItems)
    {
        return activeExitRule != null
                && !(activeExitRule.matchesLabeledItems(signalItems) || activeExitRule.matchesPlaces(placeItems));
    }

    /**
     * Clears the active rule before reading the snapshot; when there is no snapshot, a default
     * EnterState is returned.
     */
    private EnterState resetEnterState()
    {
        activeEnterRule = null;
        StateSnapshot snapshot = StateController.instance().snapshot();
        return snapshot != null ? snapshot.enterState() : new EnterState();
    }

    private ExitState resetExitState()
    {
        activeExitRule = null;
        StateSnapshot snapshot = StateController.instance().snapshot();
        return snapshot != null ? snapshot.exitState() : new ExitState();
    }

    /**
     * The order here sets matching priority: HomeWorkPlaceRule is tried before ShoppingPlaceRule.
     */
    private void registerRules(PlaceStore placeStore)
    {
        strategies.add(new HomeWorkPlaceRule(placeStore));
        strategies.add(new ShoppingPlaceRule());
    }
}
