/*
 * Keeps, for the life of the process, every MaxSegment passed to add, in insertion order,
 * duplicates included.
 */
package ad.mediation;

import com.applovin.mediation.MaxSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * The MAX segments that session eCPM targeting assigned in this process.
 */
public class SegmentStore {
    static final List<MaxSegment> segments = new ArrayList<>();

    public static void add(MaxSegment segment) {
        segments.add(segment);
    }
}
