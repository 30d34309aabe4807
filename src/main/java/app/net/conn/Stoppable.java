/*
 * A single-method contract for work that can be told to stop; TransferTask implements it.
 */
package app.net.conn;

public interface Stoppable {
    void stop();
}
