package net.nordedex.schema;

import org.androidannotations.annotations.EBean;

/**
 * The profile schema: the root elements read from the schema file and their types.
 */
@EBean(scope = EBean.Scope.Singleton)
public class Schema extends BaseSchema {
}
