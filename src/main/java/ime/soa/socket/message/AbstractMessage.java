/*
 * Empty base type that the socket request and response message classes extend.
 */
package ime.soa.socket.message;

public abstract class AbstractMessage
{
}
