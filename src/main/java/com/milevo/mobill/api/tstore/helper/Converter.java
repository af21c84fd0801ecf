/*
 * Declares one conversion, from a CommandRequest to its JSON text.
 */
package com.milevo.mobill.api.tstore.helper;

import com.milevo.mobill.api.tstore.model.CommandRequest;

public interface Converter {
    String toJson(CommandRequest req);
}
