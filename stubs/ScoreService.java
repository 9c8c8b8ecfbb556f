/**
 * Stand-in for the publisher's online score service, which cannot be had.
 * It submits nothing: a score is not sent and no code is given.
 */
public class ScoreService {

    /**
     * Would submit the scores of a hill (-1: a plain code); answers 0,
     * nothing submitted.
     */
    public int a(int hill, int[] scores, e listener) {
        return 0;
    }

    /**
     * Would return the code of the last submission; answers an empty code.
     */
    public byte[] a() {
        return new byte[0];
    }
}
