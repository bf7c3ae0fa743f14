/*
 * Holds one team as public fields for Gson: a name, a schema number, six empty slots at positions
 * 1 to 6, and timestamps in epoch milliseconds.
 */
package com.telvaza.team.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Team {
    public int schemaVersion = 1;
    public String teamName = "My Team";
    public List<TeamSlot> slots = new ArrayList<>(
            Arrays.asList(
                    TeamSlot.empty(1),
                    TeamSlot.empty(2),
                    TeamSlot.empty(3),
                    TeamSlot.empty(4),
                    TeamSlot.empty(5),
                    TeamSlot.empty(6)
            )
    );

    public Meta metadata = new Meta();

    /**
     * The arguments are zero-based list indices, and each slot keeps its own position value;
     * updatedAt changes only when metadata is not null.
     */
    public void swap(int a, int b) {
        Collections.swap(slots, a, b);
        if (metadata != null) metadata.updatedAt = System.currentTimeMillis();
    }

    public static class Meta {
        public long createdAt = System.currentTimeMillis();
        public long updatedAt = createdAt;
        public String author = "";
    }
}
