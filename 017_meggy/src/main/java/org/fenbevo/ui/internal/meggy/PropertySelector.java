/*
 * Picks one value from weighted votes: each value's weights are summed, the highest total wins,
 * and a tie goes to the value that was added first.
 */
package org.fenbevo.ui.internal.meggy;

import java.util.HashMap;
import java.util.Map;

public class PropertySelector {

    /**
     * position records the order in which each value first appeared; it breaks ties, so the winner
     * does not depend on HashMap iteration order.
     */
    private static final class Rating {
        public int position;
        public int votes;

        public Rating(int position) {
            this.position = position;
            this.votes = 0;
        }
    }

    private final Map<String, Rating> ratings;

    private int nextPosition;

    public PropertySelector() {
        this.ratings = new HashMap<String, Rating>();
        this.nextPosition = 0;
    }

    public void add(String value, int weight) {
        Rating rating = ratings.get(value);
        if (rating == null) {
            // A value seen for the first time takes the next position; after that, only its votes
            // change.
            rating = new Rating(nextPosition++);
            ratings.put(value, rating);
        }
        rating.votes += weight;
    }

    /**
     * Returns null if nothing was added. For example, add("red",1), add("blue",2), add("red",1)
     * leaves red with 2 votes at position 0 and blue with 2 at position 1, so red wins.
     */
    public String getResult() {
        String winner = null;
        Rating highestRating = null;
        for (Map.Entry<String, Rating> entry : ratings.entrySet()) {
            Rating rating = entry.getValue();
            if (highestRating == null || rating.votes > highestRating.votes
                    || (rating.votes == highestRating.votes
                            && rating.position < highestRating.position)) {
                winner = entry.getKey();
                highestRating = rating;
            }
        }
        return winner;
    }

}
