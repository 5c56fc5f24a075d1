/* Placeholder: served as the JavaScript stored in the Portal Styler configuration. */
