package com.t4l.job;

/**
 * A Job that renders images, such as a thumbnail or a crop.
 */
public interface RenderJob extends Job
{
}
