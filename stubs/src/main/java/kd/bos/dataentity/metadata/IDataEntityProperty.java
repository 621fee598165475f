// Stand-in for the platform (kd.bos), written from its callers: a property of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    LocaleString getDisplayName();
}
