/*
 * Wraps a list of site template descriptors; after the no-args constructor the list is null.
 */
package io.melbetro.layout.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SiteTemplateDescriptorList {

  private List<SiteTemplateDescriptor> descriptors;

}
