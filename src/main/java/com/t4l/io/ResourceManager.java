package com.t4l.io;

/**
 * Collects the resources (images, movies, ...) that a document or a page refers to. Each resource
 * gets a name that is unique within the manager; the writer produces its content when the
 * resource is stored.
 */
public interface ResourceManager {
	/**
	 * Adds a resource.
	 *
	 * @param resourceName the preferred name
	 * @param writer writes the content, or null to only reserve the name
	 * @return the name the resource was given, which can differ from the preferred one
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer);

	/** An ID that tells managers apart. */
	public long getID();
}
