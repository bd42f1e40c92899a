// Stand-in for the portal platform's TopbarApplication: an application shown in the topbar, compared by value.
package io.melbetro.portal.navigation.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopbarApplication {

  private String              id;

  private String              name;

  private String              description;

  private String              icon;

  private String              imageUrl;

  private String              type;

  private boolean             enabled;

  private boolean             mobile;

  private Map<String, String> properties;

}
