/*
 * A bean for one vote campaign, with public fields plus getters and setters, whose equality and
 * hash depend only on the local id.
 */
package com.galrebex.data;

public class Vote {
	public String id;
	/**
	 * 投票标题
	 */
	public String votetitle;

	/**
	 * 已经有多少人数参与投票
	 */
	public String votecount;


	/**
	 * 详细信息
	 */
	public String votedetail;

	/**
	 * 图片
	 */
	public String voteimage;
	/**
	 * 投票服务器端id
	 */
	public String voteid;

	
	

	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	public String getVotetitle() {
		return votetitle;
	}

	public void setVotetitle(String votetitle) {
		this.votetitle = votetitle;
	}

	
	public String getVotecount() {
		return votecount;
	}

	public void setVotecount(String votecount) {
		this.votecount = votecount;
	}

	public String getVotedetail() {
		return votedetail;
	}

	public void setVotedetail(String votedetail) {
		this.votedetail = votedetail;
	}

	public String getVoteimage() {
		return voteimage;
	}

	public void setVoteimage(String voteimage) {
		this.voteimage = voteimage;
	}

	public String getVoteid() {
		return voteid;
	}

	public void setVoteid(String voteid) {
		this.voteid = voteid;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		final Vote other = (Vote) o;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	/** From id alone, as equals is. */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

}
