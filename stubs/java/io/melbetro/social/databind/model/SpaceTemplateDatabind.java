// Stand-in for the social platform's SpaceTemplateDatabind: base of the space template import/export beans, compared by value.
package io.melbetro.social.databind.model;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class SpaceTemplateDatabind {
}
