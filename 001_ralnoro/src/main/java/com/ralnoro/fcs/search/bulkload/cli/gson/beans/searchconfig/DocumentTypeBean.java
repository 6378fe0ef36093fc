/*
 * Plain holder describing one document type: string settings plus lists of data sources, field
 * mappings and accepted extensions. It has no behavior of its own; callers read the public fields
 * directly.
 */
package com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig;

import java.util.List;

public class DocumentTypeBean {

	public String document_type_name;
	public String indexer_class;
	public String type_discriminator_field_name;
	public String type_discriminator_field_value;
	public String unique_id_field;
	public String unique_id_prefix;
	public String type_field_value;
	public String security_field;

	public List<DataSourceBean> data_sources;
	public List<FieldBean> fields;
	public List<AcceptedExtensionsBean> accepted_extensions;

}
