/*
 * Callbacks for reporting a requested URI or posted name-value pairs.
 */
package apache.libs;

import java.util.List;

import org.apache.http.NameValuePair;

public interface ServerListener{
	public void onResponse(String response);
	public void onPost(List<NameValuePair> data);
}
