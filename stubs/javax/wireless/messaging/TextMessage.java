/* Stand-in for the phone's SMS radio (WMA API): the members the browser calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	void setPayloadText(String text);

	String getPayloadText();
}
