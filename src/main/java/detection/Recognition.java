/*
 * Holds one detection result: a slot id, a class title, a score and an optional box, with a
 * readable toString for logs.
 */
package detection;

import android.graphics.RectF;

public final class Recognition {

    public final String id;
    public final Float confidence;
    public final String title;
    /** Optional location within the source image for the location of the recognized object. */
    public RectF location;

    public Recognition(
            final String id, final String title, final Float confidence, final RectF location) {
        this.id = id;
        this.title = title;
        this.confidence = confidence;
        this.location = location;
    }


    /**
     * Returns a new RectF copied from location, so editing the result leaves the stored box
     * unchanged; this needs location to be non-null.
     */
    public final RectF getLocation() {
        return new RectF(location);
    }

    @Override
    public final String toString() {
        String resultString = "";
        if (id != null) {
            resultString += "[" + id + "] ";
        }

        if (title != null) {
            resultString += title + " ";
        }

        if (confidence != null) {
            resultString += String.format("(%.1f%%) ", confidence * 100.0f);
        }

        if (location != null) {
            resultString += location + " ";
        }

        return resultString.trim();
    }
}
