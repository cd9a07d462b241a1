/*
 * Stand-in for the phone's SMS payment sender, a billing service that is not
 * rebuilt here. It sends nothing and answers "not sent" (non-zero), so the
 * activation check stays in force. Only a test's own call may set answer to 0.
 */
final class Loader {
    static byte answer = 1;

    byte load(byte messageType) {
        return answer;
    }
}
