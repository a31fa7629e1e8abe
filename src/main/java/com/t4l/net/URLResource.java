package com.t4l.net;

import java.io.Serializable;
import java.net.URL;

/**
 * A document value that points to a resource (such as a theme or an
 * image) by its URL, kept with the document when it is saved.
 */
public class URLResource implements Serializable {

    private static final long serialVersionUID = 1L;

    URL url;

    public URLResource(URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof URLResource))
            return false;
        URL other = ((URLResource) obj).url;
        if (url == null)
            return other == null;
        return other != null && url.toExternalForm().equals(other.toExternalForm());
    }

    public int hashCode() {
        return url == null ? 0 : url.toExternalForm().hashCode();
    }

    public String toString() {
        return url == null ? "null" : url.toExternalForm();
    }
}
