/*
 * Holds a user's links as two JSON arrays, "locks" and "groups", mapped by Gson and described for
 * Swagger. Both lists start null. They are filled either by replacing a whole list through the
 * fluent or bean setters, or by adding items one at a time, which creates the list on first use.
 * equals and hashCode compare both lists by value, and toString nests each list's own string form,
 * indented.
 */
package com.pelratro.webservices.danaserver.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UsersV1UserLinksDictionary
{
	/**
	 * Null until set or until an item is added, so getLocks() can return null; Gson's default
	 * serializer then leaves the key out.
	 */
	@SerializedName( "locks" )
	private List<LocksV1Link> locks = null;

	@SerializedName( "groups" )
	private List<GroupsV1Link> groups = null;

	public UsersV1UserLinksDictionary locks( List<LocksV1Link> locks )
	{
		this.locks = locks;
		return this;
	}

	public UsersV1UserLinksDictionary addLocksItem( LocksV1Link locksItem )
	{
		// A list is created only on the first add. A list passed in through locks() or setLocks()
		// is used as is, so later adds go into the caller's list.
		if( locks == null )
		{
			locks = new ArrayList<LocksV1Link>();
		}
		locks.add( locksItem );
		return this;
	}

	/**
	 * Get locks
	 *
	 * @return locks
	 **/
	@ApiModelProperty( value = "" )
	public List<LocksV1Link> getLocks()
	{
		return locks;
	}

	public void setLocks( List<LocksV1Link> locks )
	{
		this.locks = locks;
	}

	public UsersV1UserLinksDictionary groups( List<GroupsV1Link> groups )
	{
		this.groups = groups;
		return this;
	}

	public UsersV1UserLinksDictionary addGroupsItem( GroupsV1Link groupsItem )
	{
		// Same lazy creation as addLocksItem: adds go into whatever list groups() or setGroups()
		// stored.
		if( groups == null )
		{
			groups = new ArrayList<GroupsV1Link>();
		}
		groups.add( groupsItem );
		return this;
	}

	/**
	 * Get groups
	 *
	 * @return groups
	 **/
	@ApiModelProperty( value = "" )
	public List<GroupsV1Link> getGroups()
	{
		return groups;
	}

	public void setGroups( List<GroupsV1Link> groups )
	{
		this.groups = groups;
	}


	@Override
	public boolean equals( java.lang.Object o )
	{
		if( this == o )
		{
			return true;
		}
		// Comparing classes exactly means a subclass instance is never equal to this class.
		if( o == null || getClass() != o.getClass() )
		{
			return false;
		}
		UsersV1UserLinksDictionary usersV1UserLinksDictionary = ( UsersV1UserLinksDictionary ) o;
		// A null list and an empty list are not equal, because Objects.equals(null, emptyList) is
		// false.
		return Objects.equals( this.locks, usersV1UserLinksDictionary.locks ) &&
				Objects.equals( this.groups, usersV1UserLinksDictionary.groups );
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields equals compares, so equal objects give equal hashes.
		return Objects.hash( locks, groups );
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "class UsersV1UserLinksDictionary {\n" );

		sb.append( "    locks: " ).append( toIndentedString( locks ) ).append( "\n" );
		sb.append( "    groups: " ).append( toIndentedString( groups ) ).append( "\n" );
		sb.append( "}" );
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString( java.lang.Object o )
	{
		if( o == null )
		{
			return "null";
		}
		// Indents continuation lines so nested blocks line up: "a\nb" becomes "a\n    b"; the
		// first line gets no indent because the caller already wrote its prefix.
		return o.toString().replace( "\n", "\n    " );
	}
}
