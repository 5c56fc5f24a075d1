// Stand-in host service: Jira custom fields, options, field values and issues from the seed.
// A seed field of type "number" gets the host's NumberCFType, "select" SelectCFType, and
// "pluginKey:moduleKey" the part's customfield-type class (built with constructor injection).
// Values live in the table host_cf_value.
package standin.host.services;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.converters.SelectConverter;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.jdbc.core.JdbcTemplate;

import standin.host.Descriptor;
import standin.host.Host;
import standin.host.Seed;

@Named
public class JiraFields implements CustomFieldManager, OptionsManager, CustomFieldValuePersister, GenericConfigManager,
        SelectConverter, DoubleConverter, JiraBaseUrls {
    private final Host host;
    private final JdbcTemplate jdbc;
    private final Map<String, Object> genericConfig = new ConcurrentHashMap<>();
    private Map<String, Field> fields;
    private final Map<Long, Option> optionsById = new LinkedHashMap<>();

    @Inject
    public JiraFields(Host host) {
        this.host = host;
        this.jdbc = host.getDatabase().jdbc();
    }

    /** A custom field with one scheme holding one config. */
    public class Field implements CustomField {
        final String id;
        final String name;
        final String typeKey;
        final OptionList options = new OptionList();
        CustomFieldType<?, ?> type;
        final Config config = new Config(this);

        Field(String id, String name, String typeKey) {
            this.id = id;
            this.name = name;
            this.typeKey = typeKey;
        }

        public String getId() {
            return id;
        }

        public Long getIdAsLong() {
            return Long.valueOf(id.substring(id.lastIndexOf('_') + 1));
        }

        public String getName() {
            return name;
        }

        public CustomFieldType getCustomFieldType() {
            return type;
        }

        /**
         * There is always exactly one scheme with one config, whereas a Jira field can have
         * several schemes, each with its own contexts.
         */
        public List<FieldConfigScheme> getConfigurationSchemes() {
            List<FieldConfigScheme> res = new ArrayList<>();
            res.add(config);
            return res;
        }

        public Object getValue(Issue issue) {
            return type.getValueFromIssue(this, issue);
        }

        /** "pluginKey:moduleKey" of the part's customfield-type, or "number"/"select". */
        public String getTypeKey() {
            return typeKey;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The one scheme and config of a field (same id as the field). */
    public static class Config implements FieldConfigScheme, FieldConfig {
        final Field field;

        Config(Field field) {
            this.field = field;
        }

        /**
         * The scheme and the config both report the field's own numeric id, where Jira gives each
         * of them a database id of its own.
         */
        public Long getId() {
            return field.getIdAsLong();
        }

        public String getName() {
            return "Default configuration for " + field.name;
        }

        public FieldConfig getOneAndOnlyConfig() {
            return this;
        }

        public CustomField getCustomField() {
            return field;
        }
    }

    static class OptionList extends ArrayList<Option> implements Options {
        public Option getOptionById(Long optionId) {
            for (Option o : this) {
                if (o.getOptionId().equals(optionId)) {
                    return o;
                }
            }
            return null;
        }
    }

    private static Option option(long id, long seq, String value) {
        return new Option() {
            public Long getOptionId() {
                return id;
            }

            public Long getSequence() {
                return seq;
            }

            public String getValue() {
                return value;
            }

            // Options are never disabled here, whereas Jira lets an admin disable an option.
            public Boolean getDisabled() {
                return false;
            }

            @Override
            public String toString() {
                return value;
            }
        };
    }

    private synchronized Map<String, Field> fields() {
        if (fields != null) {
            return fields;
        }
        Map<String, Field> res = new LinkedHashMap<>();
        // Option ids are counted up from 10001 in seed order on each start, not read from a
        // database as in Jira. They shift whenever the seed's fields or options change.
        long optionId = 10000;
        for (Seed.CustomFieldSeed s : host.getSeed().customFields) {
            Field f = new Field(s.id, s.name, s.type);
            long seq = 0;
            for (String o : s.options) {
                Option opt = option(++optionId, seq++, o);
                f.options.add(opt);
                optionsById.put(opt.getOptionId(), opt);
            }
            if ("number".equals(s.type)) {
                f.type = new NumberCFType(this, this, this);
            } else if ("select".equals(s.type)) {
                f.type = new SelectCFType(this, this, this, this);
            } else {
                String moduleKey = s.type.substring(s.type.indexOf(':') + 1);
                Descriptor.Module m = host.getDescriptor().getModule(moduleKey);
                if (m == null || !"customfield-type".equals(m.getType())) {
                    continue; // a field of another plug-in: not on this host
                }
                f.type = (CustomFieldType<?, ?>) host.moduleObject(m);
            }
            res.put(f.id, f);
        }
        fields = res;
        for (Seed.IssueSeed i : host.getSeed().issues) {
            Integer n = jdbc.queryForObject("SELECT count(*) FROM host_cf_value WHERE issue_id = ?", Integer.class, i.id);
            if (n != null && n == 0) {
                for (Map.Entry<String, Object> v : i.values.entrySet()) {
                    Field f = res.get(v.getKey());
                    if (f == null) {
                        continue;
                    }
                    Object value = v.getValue();
                    if (!f.options.isEmpty()) {
                        for (Option o : f.options) {
                            if (o.getValue().equals(String.valueOf(value))) {
                                value = o.getOptionId();
                            }
                        }
                    }
                    updateValues(f, i.id, List.of(value));
                }
            }
        }
        return fields;
    }

    // --- issues

    public Issue getIssue(long id) {
        for (Seed.IssueSeed s : host.getSeed().issues) {
            if (s.id == id) {
                return new Issue() {
                    public Long getId() {
                        return s.id;
                    }

                    public String getKey() {
                        return s.key;
                    }

                    public String getSummary() {
                        return s.summary;
                    }

                    public Object getCustomFieldValue(CustomField customField) {
                        return customField.getValue(this);
                    }
                };
            }
        }
        return null;
    }

    // --- CustomFieldManager

    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(fields().values());
    }

    public CustomField getCustomFieldObject(String id) {
        return id == null ? null : fields().get(id);
    }

    public CustomField getCustomFieldObject(Long id) {
        return id == null ? null : fields().get("customfield_" + id);
    }

    // --- OptionsManager

    public Options getOptions(FieldConfig fieldConfig) {
        fields();
        return fieldConfig instanceof Config ? ((Config) fieldConfig).field.options : new OptionList();
    }

    public Option findByOptionId(Long optionId) {
        fields();
        return optionsById.get(optionId);
    }

    // --- CustomFieldValuePersister

    public List<Object> getValues(CustomField field, Long issueId) {
        // Every value comes back as a String, whatever the field type, whereas Jira's persister
        // gives decimal values as Double.
        return new ArrayList<>(jdbc.queryForList("SELECT value FROM host_cf_value WHERE issue_id = ? AND field_id = ?",
                String.class, issueId, field.getId()));
    }

    public void updateValues(CustomField field, Long issueId, Collection<?> values) {
        jdbc.update("DELETE FROM host_cf_value WHERE issue_id = ? AND field_id = ?", issueId, field.getId());
        if (values != null) {
            for (Object v : values) {
                if (v != null) {
                    jdbc.update("INSERT INTO host_cf_value (issue_id, field_id, value) VALUES (?,?,?)", issueId, field.getId(), String.valueOf(v));
                }
            }
        }
    }

    // --- GenericConfigManager

    public Object retrieve(String dataType, String key) {
        // Generic config is kept only in memory and is gone after a restart, whereas Jira stores
        // it in its database.
        return genericConfig.get(dataType + "/" + key);
    }

    public void update(String dataType, String key, Object object) {
        genericConfig.put(dataType + "/" + key, object);
    }

    // --- converters

    public String getString(Option value) {
        return value == null ? null : String.valueOf(value.getOptionId());
    }

    public Option getObject(String value) {
        return value == null || value.isEmpty() ? null : findByOptionId(Long.valueOf(value));
    }

    public String getString(Double value) {
        return value == null ? null : String.valueOf(value);
    }

    public Double getDouble(String value) {
        return value == null || value.trim().isEmpty() ? null : Double.valueOf(value.trim().replace(',', '.'));
    }

    // --- JiraBaseUrls

    public String baseUrl() {
        return host.getBaseUrl();
    }

    public String restApi2BaseUrl() {
        return host.getBaseUrl() + "/rest/api/2/";
    }
}
