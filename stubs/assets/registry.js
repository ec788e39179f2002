/* Stand-in for the hosted extension's script registry, the first content script: nothing calls into it. */
