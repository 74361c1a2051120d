package com.ibm.mmms.plugins;

import com.ibm.mmms.framework.models.objects.Response;

/**
 * A plug-in that answers with a Response
 */
public interface Plugin {
	Response getResponse();
}
